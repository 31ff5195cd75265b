package com.zallabex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class WhispersModel extends PlayerModel<WhispersEntity> {

    /**
     * Arm radians for the cradle pose, used while something rides Whispers and no gesture is active.
     * Both arms forward and turned inward, with a slight opposing Z splay.
     */
    public static final float CRADLE_X_ROT = -0.4f;
    public static final float CRADLE_Y_INWARD = 0.15f;
    public static final float CRADLE_Z_SPLAY = 0.1f;

    /** Arm radians for the hug and kiss gestures; the kiss also leans the head forward by
        KISS_HEAD_LEAN. Y is inward-positive like the cradle. */
    public static final float HUG_ARM_X_ROT = -1.05f;
    public static final float HUG_ARM_Y_INWARD = 0.30f;
    public static final float KISS_ARM_X_ROT = -1.0f;
    public static final float KISS_ARM_Y_INWARD = 0.25f;
    public static final float KISS_HEAD_LEAN = 0.35f;

    /** One arm reaching slightly forward and out toward the partner; the other keeps its animation. */
    public static final float HOLD_ARM_X_ROT = -0.15f;
    public static final float HOLD_ARM_SPLAY = 0.30f;

    private static final int POSE_NONE = 0, POSE_CRADLE = 1, POSE_HUG = 2, POSE_KISS = 3,
            POSE_HOLD_RIGHT = 4, POSE_HOLD_LEFT = 5;

    private int pose = POSE_NONE;
    /** Age in ticks from the last setupAnim, for the hug's arm bob. */
    private float poseAge;
    /** Head pitch from the last setupAnim, for the kiss lean. */
    private float poseHeadPitch;

    public WhispersModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(WhispersEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        var mount = entity.getVehicle();
        if (mount instanceof net.minecraft.world.entity.player.Player player) {
            // Clearing riding keeps super.setupAnim from applying the seated leg pose.
            riding = false; // no seated leg pose while riding a player
            // While holding hands with the mount, walk in step with it.
            if (entity.getGesture() == 4) {
                limbSwing = player.walkAnimation.position();
                limbSwingAmount = player.walkAnimation.speed();
            }
        }
        // Runs after the overrides above so the walk cycle uses the mount's values. The legs are
        // then overwritten below.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Riding a player: swing the legs as in a normal walk.
        if (mount instanceof net.minecraft.world.entity.player.Player) {
            // The legs are half a cycle apart, and the swing scales with limbSwingAmount, so an
            // amount of 0 leaves them straight.
            rightLeg.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
            leftLeg.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662f + (float) Math.PI) * 1.4f * limbSwingAmount;
            rightLeg.yRot = 0.005f;
            leftLeg.yRot = -0.005f;
            rightLeg.zRot = 0.005f;
            leftLeg.zRot = -0.005f;
            // The outer leg layers are separate parts and must copy the posed legs.
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }
        // renderToBuffer reads these fields, so they always hold what the most recent setupAnim
        // computed.
        pose = poseFor(entity);
        poseAge = ageInTicks;
        poseHeadPitch = headPitch;
        applyPose();
    }

    private static int poseFor(WhispersEntity entity) {
        int gesture = entity.getGesture();
        // Gestures: 1 hug, 2 kiss, 4 hold. Any other nonzero value gets no pose.
        if (gesture == 1) return POSE_HUG;
        if (gesture == 2) return POSE_KISS;
        if (gesture == 4) {
            // Hold: reach with the arm on the side where the partner stands.
            var target = entity.getGestureTarget();
            var targetEntity = target == null ? null
                    : entity.level().getPlayerByUUID(target);
            // No pose when there is no target or the target player is not in this level.
            if (targetEntity == null) return POSE_NONE;
            return isOnRight(entity, targetEntity) ? POSE_HOLD_RIGHT : POSE_HOLD_LEFT;
        }
        // The cradle only applies when no gesture is active and something rides this entity.
        return gesture == 0 && entity.isVehicle() ? POSE_CRADLE : POSE_NONE;
    }

    private void applyPose() {
        switch (pose) {
            case POSE_CRADLE -> {
                rightArm.xRot = CRADLE_X_ROT;
                // The right arm takes the negated Y and Z so that both arms turn inward as mirror
                // images.
                rightArm.yRot = -CRADLE_Y_INWARD;
                rightArm.zRot = -CRADLE_Z_SPLAY;
                leftArm.xRot = CRADLE_X_ROT;
                leftArm.yRot = CRADLE_Y_INWARD;
                leftArm.zRot = CRADLE_Z_SPLAY;
            }
            case POSE_HUG -> {
                rightArm.xRot = HUG_ARM_X_ROT;
                rightArm.yRot = -HUG_ARM_Y_INWARD;
                rightArm.zRot = 0f;
                leftArm.xRot = HUG_ARM_X_ROT;
                leftArm.yRot = HUG_ARM_Y_INWARD;
                leftArm.zRot = 0f;
                // The bob is added on top of the rotations just set and follows the age saved from
                // setupAnim.
                net.minecraft.client.model.AnimationUtils.bobArms(rightArm, leftArm, poseAge);
            }
            case POSE_KISS -> {
                rightArm.xRot = KISS_ARM_X_ROT;
                rightArm.yRot = -KISS_ARM_Y_INWARD;
                rightArm.zRot = 0f;
                leftArm.xRot = KISS_ARM_X_ROT;
                leftArm.yRot = KISS_ARM_Y_INWARD;
                leftArm.zRot = 0f;
                // headPitch is in degrees. With a pitch of 0 the head leans forward by 0.35 rad.
                head.xRot = poseHeadPitch * Mth.DEG_TO_RAD + KISS_HEAD_LEAN;
                hat.copyFrom(head);
            }
            case POSE_HOLD_RIGHT, POSE_HOLD_LEFT -> {
                boolean onRight = pose == POSE_HOLD_RIGHT;
                ModelPart arm = onRight ? rightArm : leftArm;
                arm.xRot = HOLD_ARM_X_ROT;
                arm.yRot = 0f;
                // The splay sign is mirrored so that either arm reaches outward.
                arm.zRot = onRight ? HOLD_ARM_SPLAY : -HOLD_ARM_SPLAY;
            }
            default -> { return;} // don't touch the sleeves below
        }
        // The sleeves are separate parts; keep them on the posed arms.
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        // With a pose active: draw the body first, re-apply the pose, then draw the head parts and the
        // remaining body parts.
        if (pose == POSE_NONE) {
            super.renderToBuffer(poseStack, buffer, packedLight, packedOverlay, color);
            return;
        }
        // The pose is applied again after the body is drawn, so the arms and head render with the
        // posed rotations even if they were changed after setupAnim.
        body.render(poseStack, buffer, packedLight, packedOverlay, color);
        applyPose();
        for (ModelPart part : headParts())
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        // The body is skipped here because it was already drawn above.
        for (ModelPart part : bodyParts())
            if (part != body) part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    /** On which side of {@code holder}'s body {@code partner} stands; drives hold sides. */
    public static boolean isOnRight(net.minecraft.world.entity.LivingEntity holder,
                                    net.minecraft.world.entity.LivingEntity partner) {
        float yaw = holder.yBodyRot * Mth.DEG_TO_RAD;
        double dx = partner.getX() - holder.getX(), dz = partner.getZ() - holder.getZ();
        // Projects the offset onto the holder's right-hand direction. At body yaw 0 (facing +Z), a
        // partner one block toward -X gives 1 > 0, which is the right side. A partner straight
        // ahead or behind gives 0 and counts as the left side.
        return -dx * Mth.cos(yaw) - dz * Mth.sin(yaw) > 0;
    }
}
