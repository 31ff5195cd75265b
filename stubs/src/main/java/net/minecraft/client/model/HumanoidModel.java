// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs posed from walk cycle, head turn and arm poses.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Crouching, swimming, the attack swing and elytra flight are not posed here, unlike
     * Minecraft's model; only walk, head turn, riding and arm poses apply.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.yRot = 0.0F;
        // walk cycle: arms and legs swing in opposite phase
        float phase = limbSwing * 0.6662F;
        rightArm.xRot = Mth.cos(phase + (float) Math.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(phase) * limbSwingAmount;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.cos(phase) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(phase + (float) Math.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.0F;
        leftLeg.yRot = 0.0F;
        rightLeg.zRot = 0.0F;
        leftLeg.zRot = 0.0F;
        if (riding) {
            // seated: arms a little forward, thighs raised and spread
            rightArm.xRot -= (float) Math.PI / 5.0F;
            leftArm.xRot -= (float) Math.PI / 5.0F;
            rightLeg.xRot = -1.4F;
            rightLeg.yRot = (float) Math.PI / 10.0F;
            rightLeg.zRot = 0.08F;
            leftLeg.xRot = -1.4F;
            leftLeg.yRot = -(float) Math.PI / 10.0F;
            leftLeg.zRot = -0.08F;
        }
        poseArm(rightArm, rightArmPose, 1.0F);
        poseArm(leftArm, leftArmPose, -1.0F);
        AnimationUtils.bobArms(rightArm, leftArm, ageInTicks);
        hat.copyFrom(head);
    }

    /** side is 1 for the right arm and -1 for the left. */
    private void poseArm(ModelPart arm, ArmPose pose, float side) {
        // Bow and crossbow poses move only the arm given, whereas Minecraft's bow pose raises both
        // arms and its crossbow charge pulls the other arm too.
        switch (pose) {
            case ITEM -> arm.xRot = arm.xRot * 0.5F - (float) Math.PI / 10.0F;
            case BOW_AND_ARROW, CROSSBOW_CHARGE -> {
                arm.xRot = head.xRot - (float) Math.PI / 2.0F;
                arm.yRot = head.yRot - side * 0.1F;
            }
            case TOOT_HORN -> {
                arm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.4F;
                arm.yRot = head.yRot - side * (float) Math.PI / 6.0F;
            }
            default -> {
            }
        }
    }

    /**
     * Only five poses; Minecraft's also has BLOCK, THROW_SPEAR, CROSSBOW_HOLD, SPYGLASS and BRUSH.
     */
    public enum ArmPose {
        EMPTY,
        ITEM,
        BOW_AND_ARROW,
        CROSSBOW_CHARGE,
        TOOT_HORN
    }
}
