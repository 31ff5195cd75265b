package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * {@link ActionVerb#HUG}. Two-phase: she stows her held items and walks to
 * the player with the hug gesture raised, then embraces — the player is
 * force-mounted on her via {@link net.minecraft.world.entity.Entity#startRiding}.
 *
 * <p>The hug ends once the player is no longer riding her. A walk that never
 * reaches the player gives up after {@link #WALK_TIMEOUT_TICKS}.</p>
 */
public class HugGoal extends AbstractActionGoal {

    public static final int HUG_TIMEOUT_TICKS = 12000;

    private static final double ARRIVE_DIST_SQ = 1.44; // 1.2 blocks
    private static final int WALK_TIMEOUT_TICKS = 200;
    private static final int HEART_DRIP_INTERVAL = 60;

    private enum Phase { WALKING, HUGGING }
    private Phase phase;
    private int walkTicks;
    private int holdTicks;

    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    public HugGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.HUG;
    }

    /** A hug needs no extra conditions to start. */
    @Override
    protected boolean canStartAction() {
        return true;
    }

    @Override
    protected boolean canContinueAction() {
        // Walking never ends through this check; hugging ends as soon as the player is no longer
        // riding her.
        return !(phase == Phase.HUGGING && (target == null || target.getVehicle() != mob));
    }

    @Override
    public void start() {
        phase = Phase.WALKING;
        walkTicks = 0;
        holdTicks = 0;
        // Stowed at start rather than on arrival, so onStop always restores, even after a give-up
        // or a failed mount.
        stowHeldItems();
        mob.setGesture(1);
        mob.getNavigation().moveTo(target, 1.1);
        ZallaBex.LOGGER.info("[Hug] walking to player, arms out");
    }

    @Override
    public void tick() {
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30F, 30F);

        if (phase == Phase.WALKING) {
            walkTicks++;
            if (walkTicks > WALK_TIMEOUT_TICKS) {
                // Can't reach them — give up rather than walk forever.
                ZallaBex.LOGGER.info("[Hug] could not reach player, giving up");
                mob.setPendingAction(null);
                return;
            }
            if (mob.distanceToSqr(target) <= ARRIVE_DIST_SQ) {
                beginEmbrace();
            } else if (mob.getNavigation().isDone()) {
                // Lost the path (player moved) — re-set it.
                mob.getNavigation().moveTo(target, 1.1);
            }
            return;
        }

        // Checked before the increment, so a heart drips on the first hugging tick and then every
        // 60 ticks.
        if (holdTicks % HEART_DRIP_INTERVAL == 0) {
            spawnHearts(1, 0.0);
        }
        holdTicks++;
    }

    @Override
    protected void onStop() {
        // Only dismounts a player still riding her, so one who already got off or mounted
        // something else is left alone.
        if (target != null && target.getVehicle() == mob) {
            target.stopRiding();
        }
        mob.setGesture(0);
        restoreHeldItems();
        if (phase == Phase.HUGGING) ZallaBex.LOGGER.info("[Hug] let go");
        phase = null;
    }

    private void beginEmbrace() {
        mob.getNavigation().stop();

        // Face them, then mount them on her.
        float yaw = yawToward(target.getX(), target.getZ());
        // Head and body are both turned so she faces them as the mount happens.
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);

        // Here the player rides her, the opposite of HoldHandGoal, where she rides the player.
        if (!target.startRiding(mob, true)) {
            ZallaBex.LOGGER.warn("[Hug] startRiding failed, giving up");
            // Phase stays WALKING, so onStop logs no "let go".
            mob.setPendingAction(null);
            return;
        }
        phase = Phase.HUGGING;
        spawnHearts(4, 0.3);
        mob.playSound(SoundEvents.WOOL_PLACE, 0.8F, 0.9F);
        ZallaBex.LOGGER.info("[Hug] embracing");
    }

    private void stowHeldItems() {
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

    /** Hearts at the mid-point between her and the player, a little below
     *  her eye height. */
    private void spawnHearts(int count, double spread) {
        if (!(mob.level() instanceof ServerLevel serverLevel) || target == null) return;
        double x = (mob.getX() + target.getX()) / 2.0;
        // Midpoint height plus 70% of her eye height.
        double y = (mob.getY() + target.getY()) / 2.0 + mob.getEyeHeight() * 0.7;
        double z = (mob.getZ() + target.getZ()) / 2.0;
        serverLevel.sendParticles(ParticleTypes.HEART, x, y, z, count, spread, 0.2, spread, 0.0);
    }

    private float yawToward(double x, double z) {
        // atan2 measures from +X, and yaw 0 faces +Z, hence the 90° shift. A target straight along
        // +Z gives atan2 = 90°, so the yaw is 0.
        return (float) (Mth.atan2(z - mob.getZ(), x - mob.getX()) * (180.0 / Math.PI)) - 90.0F;
    }
}
