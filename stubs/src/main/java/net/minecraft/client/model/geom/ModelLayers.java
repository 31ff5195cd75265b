// Stand-in for Minecraft's ModelLayers: the player model layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only the four player layers exist here; Minecraft's ModelLayers defines a layer for every model.
 */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");

    private static ModelLayerLocation register(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
