// Stand-in for Minecraft's HttpTexture: a downloaded skin texture and its legacy-skin conversion (no download here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class HttpTexture extends AbstractTexture {
    /**
     * Every argument is ignored, so onDownloaded never runs; Minecraft's HttpTexture fetches the
     * URL, caches it in the file and then calls it.
     */
    public HttpTexture(@Nullable File file, String urlString, ResourceLocation location, boolean processLegacySkin,
                       @Nullable Runnable onDownloaded) {
    }

    /**
     * Brings a 64x32 (legacy) or 64x64 skin into the 64x64 layout: a legacy skin gets its left arm and leg as
     * mirrors of the right ones; the inner layers are made opaque; an all-opaque legacy hat layer is cleared.
     * Other sizes give null.
     */
    @Nullable
    private NativeImage processLegacySkin(NativeImage image) {
        int height = image.getHeight();
        if (image.getWidth() != 64 || (height != 32 && height != 64)) {
            image.close();
            return null;
        }
        boolean legacy = height == 32;
        if (legacy) {
            NativeImage full = new NativeImage(64, 64, true);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    full.setPixelRGBA(x, y, image.getPixelRGBA(x, y));
                }
            }
            image.close();
            image = full;
            image.fillRect(0, 32, 64, 32, 0);
            mirrorLimb(image, 0, 16, 16, 48);   // right leg -> left leg
            mirrorLimb(image, 40, 16, 32, 48);  // right arm -> left arm
        }
        setNoAlpha(image, 0, 0, 32, 16);
        if (legacy) {
            clearIfOpaque(image, 32, 0, 64, 32);
        }
        setNoAlpha(image, 0, 16, 64, 32);
        setNoAlpha(image, 16, 48, 48, 64);
        return image;
    }

    /**
     * Copies a 4x12x4 limb texture at (u, v) to (toU, toV) as its mirror image: each face is flipped
     * horizontally, and the outer and inner side faces trade places.
     */
    private static void mirrorLimb(NativeImage image, int u, int v, int toU, int toV) {
        // top and bottom faces
        face(image, u + 4, v, toU + 4, toV, 4, 4);
        face(image, u + 8, v, toU + 8, toV, 4, 4);
        // side faces swap, front and back stay
        face(image, u, v + 4, toU + 8, toV + 4, 4, 12);
        face(image, u + 4, v + 4, toU + 4, toV + 4, 4, 12);
        face(image, u + 8, v + 4, toU, toV + 4, 4, 12);
        face(image, u + 12, v + 4, toU + 12, toV + 4, 4, 12);
    }

    private static void face(NativeImage image, int x, int y, int toX, int toY, int width, int height) {
        image.copyRect(x, y, toX - x, toY - y, width, height, true, false);
    }

    private static void setNoAlpha(NativeImage image, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                image.setPixelRGBA(x, y, image.getPixelRGBA(x, y) | 0xFF000000);
            }
        }
    }

    /** Old skins often filled the hat layer with an opaque colour; if nothing in it is see-through, it is cleared. */
    private static void clearIfOpaque(NativeImage image, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if ((image.getPixelRGBA(x, y) >>> 24) < 128) {
                    return;
                }
            }
        }
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                image.setPixelRGBA(x, y, image.getPixelRGBA(x, y) & 0x00FFFFFF);
            }
        }
    }
}
