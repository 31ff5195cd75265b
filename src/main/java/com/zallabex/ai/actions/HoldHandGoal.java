package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * {@link ActionVerb#HOLD_HAND}. She walks up to one side of the player,
 * stows her held items and rides the player (forced mount) with the
 * hold-hand gesture, so the two move together hand in hand.
 *
 * <p>The hold ends when the player crouches, swims, mounts something,
 * changes level, a new action is queued, or after
 * {@link #HOLD_HAND_TIMEOUT_TICKS}.</p>
 */
public class HoldHandGoal extends AbstractActionGoal {

    /**
     * At 20 ticks per second this is ten minutes; the check is "greater than", so the hold ends on
     * hold tick 12001.
     */
    public static final int HOLD_HAND_TIMEOUT_TICKS = 12000;

    /** Sideways distance from the player's centre to the spot she walks to. */
    private static final double SIDE_OFFSET = 0.9;

    /**
     * 0.6 blocks, squared so it can be compared with distanceToSqr directly.
     */
    private static final double ARRIVE_DIST_SQ = 0.36;
    /** After 40 walk ticks, being this close to the player is enough to
     *  start holding even if the exact side spot wasn't reached. */
    private static final double APPROACH_CLOSE_SQ = 3.0;
    private static final int WALK_TIMEOUT_TICKS = 200;
    /**
     * The side spot follows the player's position and body yaw, so the path is re-aimed every 5
     * ticks as well as whenever navigation finishes.
     */
    private static final int APPROACH_REPATH_INTERVAL = 5;
    private static final int HEART_DRIP_INTERVAL = 100;

    private enum Phase { APPROACH, HOLDING }
    private Phase phase;
    private int walkTicks;
    private int holdTicks;
    /** 1 = player's body-right, -1 = body-left — locked in at start(). */
    private int side;

    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    public HoldHandGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() { return ActionVerb.HOLD_HAND; }

    @Override
    protected boolean canStartAction() { return !target.isPassenger(); }

    @Override
    protected boolean canContinueAction() {
        // Only the holding phase has extra conditions; the approach always passes, and so does a
        // goal whose phase was cleared by onStop.
        if (phase != Phase.HOLDING || target == null) return true;
        if (mob.getVehicle() != target) return false;
        if (target.isCrouching()) return false;
        if (target.isSwimming() || target.isPassenger()) return false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // While holding, these checks replace the superclass ones rather than adding to them.
        if (phase == Phase.HOLDING) {
            if (target == null || !target.isAlive() || target.isSpectator()) return false;
            if (target.level() != mob.level()) return false;
            // beginHold clears the pending action, so a non-null value here can only be an action
            // queued later, and that ends the hold.
            if (mob.getPendingAction() != null) return false;
            if (holdTicks > HOLD_HAND_TIMEOUT_TICKS) return false;
            return canContinueAction();
        }
        return super.canContinueToUse();
    }

    @Override
    public void start() {
        phase = Phase.APPROACH;
        walkTicks = 0;
        holdTicks = 0;
        // Picked once so she keeps to the side she started nearest and doesn't cross over as the
        // player turns.
        side = nearestSide();
        Vec3 spot = sideSpot();
        mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
        ZallaBex.LOGGER.info("[HoldHand] walking to her side");
    }

    @Override
    public void tick() {
        if (target == null) return;

        if (phase == Phase.APPROACH) {
            mob.getLookControl().setLookAt(target, 30F, 30F);
            walkTicks++;
            if (walkTicks > WALK_TIMEOUT_TICKS) {
                ZallaBex.LOGGER.info("[HoldHand] could not reach her side, giving up");
                mob.setPendingAction(null);
                return;
            }
            Vec3 spot = sideSpot();
            // She starts holding within 0.6 blocks of the side spot, or after 40 walk ticks (two
            // seconds) within about 1.73 blocks of the player.
            if (mob.distanceToSqr(spot.x, spot.y, spot.z) <= ARRIVE_DIST_SQ
                    || (walkTicks > 40 && mob.distanceToSqr(target) <= APPROACH_CLOSE_SQ)) {
                beginHold();
            } else if (mob.getNavigation().isDone() || walkTicks % APPROACH_REPATH_INTERVAL == 0) {
                mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
            }
            return;
        }

        holdTicks++;
        // A point 4 blocks along the player's view, so she looks where the player looks instead of
        // at the player.
        Vec3 ahead = target.getEyePosition().add(target.getViewVector(1.0F).scale(4.0));
        mob.getLookControl().setLookAt(ahead.x, ahead.y, ahead.z);

        // holdTicks is bumped first, so the first heart comes on hold tick 100, not tick 0.
        if (holdTicks % HEART_DRIP_INTERVAL == 0) spawnHeartAtHands(1);
    }

    @Override
    protected void onStop() {
        // After dismounting, the player's client is sent the new passenger list so she visibly
        // lets go.
        if (mob.getVehicle() instanceof Player) {
            mob.stopRiding();
            syncPassengersToVehiclePlayer();
        }
        mob.setGesture(0);
        mob.setGestureTarget(null);
        // Items are only stowed once the hold has begun.
        if (phase == Phase.HOLDING) restoreHeldItems();
        if (phase == Phase.HOLDING) ZallaBex.LOGGER.info("[HoldHand] let go");
        // Cleared so that canContinueAction no longer applies the holding checks.
        phase = null;
    }

    /** Sends the player's own client its current passenger list so the
     *  mount/dismount shows up for them right away. */
    private void syncPassengersToVehiclePlayer() {
        if (target instanceof ServerPlayer sp) {
            sp.connection.send(new ClientboundSetPassengersPacket(sp));
        }
    }

    private void beginHold() {
        mob.getNavigation().stop();
        mob.setGestureTarget(target.getUUID());
        mob.setGesture(4);

        // If mounting fails there's nothing useful for her to do — give up.
        if (!mob.startRiding(target, true)) {
            ZallaBex.LOGGER.info("[HoldHand] mount failed, giving up");
            mob.setGesture(0);
            mob.setGestureTarget(null);
            mob.setPendingAction(null);
            return;
        }
        syncPassengersToVehiclePlayer();
        // Stowed only after a successful mount; a failed mount leaves phase at APPROACH, and
        // onStop then restores nothing, which matches.
        stowHeldItems();

        phase = Phase.HOLDING;
        // Cleared here so a later non-null value means a new request (see canContinueToUse).
        mob.setPendingAction(null);
        spawnHeartAtHands(2);
        mob.playSound(SoundEvents.WOOL_PLACE, 0.4F, 1.3F);
        ZallaBex.LOGGER.info("[HoldHand] hands joined (side={})", side > 0 ? "right":"left");
    }

    /** Spot {@link #SIDE_OFFSET} blocks to the player's body-right or
     *  body-left (per {@link #side}), based on {@code yBodyRot}. */
    private Vec3 sideSpot() {
        // Degrees to radians (π/180).
        float yaw = target.yBodyRot * 0.017453292F;
        // With yBodyRot 0 (facing +Z) and side 1, rx = -0.9 and rz = 0, so the spot is 0.9 blocks
        // toward -X.
        double rx = -Mth.cos(yaw) * SIDE_OFFSET * side;
        double rz = -Mth.sin(yaw) * SIDE_OFFSET * side;
        return new Vec3(target.getX() + rx, target.getY(), target.getZ() + rz);
    }

    /** 1 if she's currently on the player's body-right, else -1. */
    private int nearestSide() {
        float yaw = target.yBodyRot * 0.017453292F;
        double dx = mob.getX() - target.getX();
        double dz = mob.getZ() - target.getZ();
        // Projects her offset onto the body-right vector (-cos, -sin); exactly 0 counts as left.
        double onRight = -dx * Mth.cos(yaw) - dz * Mth.sin(yaw);
        return onRight > 0 ? 1 : -1;
    }

    private void stowHeldItems() {
        // Copies are saved so later changes to the slot stacks can't alter what is restored.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        mob.setHandsStowed(true);
    }

    private void restoreHeldItems() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
        mob.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand);
        savedMainhand = ItemStack.EMPTY;
        savedOffhand = ItemStack.EMPTY;
        mob.setHandsStowed(false);
    }

    /** Hearts at the mid-point between her and the player, around hand
     *  height. */
    private void spawnHeartAtHands(int count) {
        if (!(mob.level() instanceof ServerLevel serverLevel) || target == null) return;
        double x = (mob.getX() + target.getX()) / 2.0;
        double y = (mob.getY() + target.getY()) / 2.0 + 0.9;
        double z = (mob.getZ() + target.getZ()) / 2.0;
        serverLevel.sendParticles(ParticleTypes.HEART, x, y, z, count, 0.1, 0.1, 0.1, 0.0);
    }
}
