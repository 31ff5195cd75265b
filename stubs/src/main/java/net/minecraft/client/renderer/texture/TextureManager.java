// Stand-in for Minecraft's TextureManager: textures by location; a replaced texture is closed.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation path) {
        // Unknown paths give null; Minecraft instead creates and registers a SimpleTexture.
        return byPath.get(path);
    }
}
