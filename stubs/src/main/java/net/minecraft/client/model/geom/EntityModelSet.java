// Stand-in for Minecraft's EntityModelSet: bakes the part trees of the humanoid/player layers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds only the player and player_slim layers, and its parts have pivots but no cubes;
 * Minecraft's bakes any registered layer from its cube definitions.
 */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        String model = layer.getModel().getPath();
        if (!model.equals("player") && !model.equals("player_slim")) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        boolean slim = model.equals("player_slim");
        // the main layer has the player's outer layers; armor layers are the plain humanoid tree
        boolean main = layer.getLayer().equals("main");
        float armY = slim ? 2.5F : 2.0F;
        Map<String, ModelPart> parts = new HashMap<>();
        part(parts, "head", 0.0F, 0.0F);
        part(parts, "hat", 0.0F, 0.0F);
        part(parts, "body", 0.0F, 0.0F);
        part(parts, "right_arm", -5.0F, armY);
        part(parts, "left_arm", 5.0F, armY);
        part(parts, "right_leg", -1.9F, 12.0F);
        part(parts, "left_leg", 1.9F, 12.0F);
        if (main) {
            part(parts, "ear", 0.0F, 0.0F);
            part(parts, "cloak", 0.0F, 0.0F);
            part(parts, "jacket", 0.0F, 0.0F);
            part(parts, "right_sleeve", -5.0F, armY);
            part(parts, "left_sleeve", 5.0F, armY);
            part(parts, "right_pants", -1.9F, 12.0F);
            part(parts, "left_pants", 1.9F, 12.0F);
        }
        return new ModelPart(parts);
    }

    private static void part(Map<String, ModelPart> parts, String name, float x, float y) {
        ModelPart part = new ModelPart(new HashMap<>());
        part.setPos(x, y, 0.0F);
        parts.put(name, part);
    }
}
