// Stand-in for Minecraft's DefaultPlayerSkin: the skin shown when a player has none.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.withDefaultNamespace(
            "textures/entity/player/wide/steve.png");

    public static ResourceLocation getDefaultTexture() {
        return DEFAULT;
    }
}
