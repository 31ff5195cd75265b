// Stand-in for Minecraft's AnimationUtils: the idle arm sway added on top of a pose.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class AnimationUtils {
    /** A slow outward sway and forward swing of both arms, driven by the entity's age. */
    public static void bobArms(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        float sway = Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        float swing = Mth.sin(ageInTicks * 0.067F) * 0.05F;
        rightArm.zRot += sway;
        leftArm.zRot -= sway;
        rightArm.xRot += swing;
        leftArm.xRot -= swing;
    }
}
