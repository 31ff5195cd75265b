package com.zallabex.mixin.client;

import com.zallabex.client.WhispersModel;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.interaction.PlayerBonds;
import com.zallabex.net.packets.GestureKind;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The player's arms (and, for a kiss, head) for every gesture.
 *
 * The pose is picked from the player's bond if there is one, otherwise
 * from a companion the player rides or a companion holding the player's
 * hand. TAIL of setupAnim picks and writes the pose; bodyParts writes it
 * again, so the pose is in place when the parts are handed out.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelGestureMixin {

    // arm rotation for the hug from behind
    private static final float HUG_BACK_X_ROT = -0.85F;
    /**
     * Inward yaw: the right arm takes it negated and the left as is, so both turn toward the body.
     */
    private static final float HUG_BACK_Y_INWARD = 0.4F;

    /**
     * Codes kept in koamc$pose; POSE_NONE leaves the vanilla arms untouched.
     */
    @Unique private static final int POSE_NONE = 0;
    @Unique private static final int POSE_HUG_BACK = 1;
    @Unique private static final int POSE_HOLD_RIGHT = 2;
    @Unique private static final int POSE_HOLD_LEFT = 3;
    @Unique private static final int POSE_HUG_OUT = 4;
    @Unique private static final int POSE_KISS = 5;
    @Unique private static final int POSE_CRADLE = 6;

    /**
     * Set per model in setupAnim and reused by bodyParts until the next setupAnim.
     */
    @Unique private int koamc$pose;
    @Unique private float koamc$poseAge;
    @Unique private float koamc$headPitch;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void koamc$gesturePose(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                   float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Anything that is not a player clears the pose, so a pose from an earlier entity never
        // carries over.
        koamc$pose = entity instanceof Player player ? koamc$poseFor(player) : POSE_NONE;
        koamc$poseAge = ageInTicks;
        // Degrees; the kiss converts this to radians.
        koamc$headPitch = headPitch;
        koamc$applyPose();
    }

    // write the pose again whenever the body parts are requested
    @Inject(method = "bodyParts", at = @At("HEAD"))
    private void koamc$reapplyGesturePose(CallbackInfoReturnable<Iterable<ModelPart>> cir) {
        // The pose is written again, so changes made to the arms after setupAnim's TAIL are
        // overwritten; POSE_NONE changes nothing.
        koamc$applyPose();
    }

    @Unique
    private static int koamc$poseFor(Player player) {
        // a bond decides first
        PlayerBonds.Bond bond = PlayerBonds.of(player);
        if (bond != null) {
            return koamc$bondPose(player, bond);
        }
        // A companion with gesture code 1 carrying the player gives the hug from behind; any bond
        // has already won above.
        if (player.getVehicle() instanceof WhispersEntity companion && companion.getGesture() == 1) {
            return POSE_HUG_BACK;
        }
        WhispersEntity holder = koamc$findHandHolder(player);
        if (holder == null) {
            return POSE_NONE;
        }
        return WhispersModel.isOnRight(player, holder) ? POSE_HOLD_RIGHT : POSE_HOLD_LEFT;
    }

    @Unique
    private void koamc$applyPose() {
        if (koamc$pose == POSE_NONE) {
            return;
        }
        PlayerModel<?> self = (PlayerModel<?>) (Object) this;
        if (koamc$pose == POSE_HUG_BACK) {
            self.rightArm.xRot = HUG_BACK_X_ROT;
            self.rightArm.yRot = -HUG_BACK_Y_INWARD;
            self.rightArm.zRot = 0.0F;
            self.leftArm.xRot = HUG_BACK_X_ROT;
            self.leftArm.yRot = HUG_BACK_Y_INWARD;
            self.leftArm.zRot = 0.0F;
            // bobArms adds an age-driven sway on top of the fixed angles.
            AnimationUtils.bobArms(self.rightArm, self.leftArm, koamc$poseAge);
        } else if (koamc$pose == POSE_HUG_OUT) {
            // the same embrace, a little looser
            self.rightArm.xRot = -1.05F;
            self.rightArm.yRot = -0.3F;
            self.rightArm.zRot = 0.0F;
            self.leftArm.xRot = -1.05F;
            self.leftArm.yRot = 0.3F;
            self.leftArm.zRot = 0.0F;
            AnimationUtils.bobArms(self.rightArm, self.leftArm, koamc$poseAge);
        } else if (koamc$pose == POSE_KISS) {
            // both arms raised forward
            self.rightArm.xRot = -1.0F;
            self.rightArm.yRot = -0.25F;
            self.rightArm.zRot = 0.0F;
            self.leftArm.xRot = -1.0F;
            self.leftArm.yRot = 0.25F;
            self.leftArm.zRot = 0.0F;
            // the head tilts by its pitch plus a fixed lean, the hat follows
            self.head.xRot = koamc$headPitch * Mth.DEG_TO_RAD + 0.35F;
            self.hat.copyFrom(self.head);
        } else if (koamc$pose == POSE_CRADLE) {
            // both arms bent slightly forward and inward, cradling
            self.rightArm.xRot = -0.4F;
            self.rightArm.yRot = -0.15F;
            self.rightArm.zRot = -0.1F;
            self.leftArm.xRot = -0.4F;
            self.leftArm.yRot = 0.15F;
            self.leftArm.zRot = 0.1F;
        } else {
            // Only POSE_HOLD_RIGHT and POSE_HOLD_LEFT reach here; one arm moves and the other
            // keeps its vanilla angles.
            boolean onRight = koamc$pose == POSE_HOLD_RIGHT;
            ModelPart arm = onRight ? self.rightArm : self.leftArm;
            arm.xRot = -0.15F;
            arm.yRot = 0.0F;
            arm.zRot = onRight ? 0.3F : -0.3F;
        }
        // re-sync the sleeve overlays with the arms just posed
        self.rightSleeve.copyFrom(self.rightArm);
        self.leftSleeve.copyFrom(self.leftArm);
    }

    /** The gesture pose visible on this player right now, if any. */
    @Unique
    private static int koamc$bondPose(Player player, PlayerBonds.Bond bond) {
        GestureKind kind = bond.gesture();
        // A bond without a gesture leaves vanilla arms and also skips the companion checks,
        // because poseFor returns the bond's answer.
        if (kind == null) {
            return POSE_NONE;
        }
        return switch (kind) {
            // The vehicle side hugs outward; the rider hugs from behind.
            case HUG -> bond.vehicle() ? POSE_HUG_OUT : POSE_HUG_BACK;
            case KISS -> POSE_KISS;
            // Only the carrier cradles; the carried player keeps vanilla arms.
            case CARRY -> bond.vehicle() ? POSE_CRADLE : POSE_NONE;
            case HOLD_HAND -> {
                // A partner not loaded in this level gives no pose.
                Entity other = player.level().getEntity(bond.otherId());
                yield other instanceof LivingEntity partner
                        ? (WhispersModel.isOnRight(player, partner) ? POSE_HOLD_RIGHT : POSE_HOLD_LEFT)
                        : POSE_NONE;
            }
            default -> POSE_NONE;
        };
    }

    /** The companion holding this player's hand, if anyone does. */
    @Unique
    private static WhispersEntity koamc$findHandHolder(Player player) {
        // The search box is the player's box grown by 2.5 blocks each way. Gesture code 4 and this
        // player's UUID as target are both needed, and the first match wins.
        for (WhispersEntity c : player.level().getEntitiesOfClass(
                WhispersEntity.class, player.getBoundingBox().inflate(2.5))) {
            if (c.getGesture() == 4
                    && player.getUUID().equals(c.getGestureTarget())) {
                return c;
            }
        }
        return null;
    }
}
