// Stand-in for Minecraft's DynamicTexture: a texture made from an in-memory image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    /**
     * No texture is made on the GPU here, unlike Minecraft, whose constructor uploads the image.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
