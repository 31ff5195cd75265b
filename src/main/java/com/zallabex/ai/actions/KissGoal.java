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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The {@link ActionVerb#KISS} behaviour: walk up to the target player, then
 * lean in.
 *
 * <p>Once close, she faces the player with her hands stowed and the kiss
 * gesture set; shortly after, a burst of hearts and a chime mark the contact,
 * followed by single hearts at intervals. She gives up if the player can't be
 * reached, and breaks off if the player walks away mid-kiss.</p>
 */
public class KissGoal extends AbstractActionGoal {

    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    public static final int KISS_TIMEOUT_TICKS = 12000;
    /**
     * Squared so it compares directly with distanceToSqr: 1.21 is 1.1 blocks.
     */
    public static final double ARRIVE_DIST_SQ = 1.21;

    /**
     * 6.25 is 2.5 blocks squared; wider than the arrive distance so small shuffles mid-kiss don't
     * break it off.
     */
    private static final double BREAK_DIST_SQ = 6.25;
    /**
     * 200 ticks, ten seconds of walking before she gives up.
     */
    private static final int WALK_TIMEOUT_TICKS = 200;
    /** Ticks into the kiss before the heart burst and chime. */
    private static final int CONTACT_AT_TICKS = 10;
    /** Ticks between single hearts after contact. */
    private static final int HEART_DRIP_INTERVAL = 60;

    /**
     * WALKING until within the arrive distance, then KISSING until the goal stops; null outside a
     * run.
     */
    private enum Phase { WALKING, KISSING }

    private Phase phase;
    private int walkTicks;
    private int kissTicks;
    private boolean contactFired;

    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    public KissGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.KISS;
    }

    @Override
    protected boolean canStartAction() {
        return true;
    }

    /** Breaks off when the player moves too far away during the kiss. */
    @Override
    protected boolean canContinueAction() {
        // Only checked while kissing; during the walk the player is expected to be far away.
        if (phase == Phase.KISSING && target != null && mob.distanceToSqr(target) > BREAK_DIST_SQ) {
            return false;
        }
        return true;
    }

    /**
     * Resets all per-run state, since the same goal instance is started again for each kiss.
     */
    public void start() {
        this.phase = Phase.WALKING;
        this.walkTicks = 0;
        this.kissTicks = 0;
        this.contactFired = false;
        this.mob.getNavigation().moveTo(this.target, 1.1);
        ZallaBex.LOGGER.info("[Kiss] walking to player");
    }

    public void tick() {
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (phase == Phase.WALKING) {
            if (++walkTicks > WALK_TIMEOUT_TICKS) {
                ZallaBex.LOGGER.info("[Kiss] could not reach player, giving up");
                // Clearing the pending action is how she gives up; the return skips the rest of
                // this tick.
                mob.setPendingAction(null);
                return;
            }
            // Arrival is checked before re-pathing, so she never issues a new path on the tick she
            // arrives.
            if (mob.distanceToSqr(target) <= ARRIVE_DIST_SQ) {
                beginKiss();
            } else if (mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(target, 1.1);
            }
            return;
        }

        // Kissing: keep facing the player.
        float face = yawToward(target.getX(), target.getZ());
        mob.setYRot(face);
        mob.setYBodyRot(face);

        ++kissTicks;
        // Fires once, at kiss tick 10.
        if (!contactFired && kissTicks >= CONTACT_AT_TICKS) {
            contactFired = true;
            spawnHeartBurst();
            mob.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.8F);
        }
        // Drips land on kiss ticks 60, 120, 180 and so on, so the first comes 50 ticks after
        // contact.
        if (contactFired && kissTicks % HEART_DRIP_INTERVAL == 0) {
            spawnHeartDrip();
        }
    }

    @Override
    protected void onStop() {
        // The gesture is cleared in either phase.
        mob.setGesture(0);
        // Held items are only stowed once the kiss has begun.
        if (phase == Phase.KISSING) {
            restoreHeldItems();
        }
        if (phase == Phase.KISSING) {
            ZallaBex.LOGGER.info("[Kiss] eased back");
        }
        // Cleared so a later stop or continue check doesn't see a stale KISSING.
        phase = null;
    }

    /** The lean-in: stop walking, stow the hands, face the player and set the kiss gesture. */
    private void beginKiss() {
        mob.getNavigation().stop();
        stowHeldItems();
        float face = yawToward(target.getX(), target.getZ());
        mob.setYRot(face);
        mob.setYBodyRot(face);
        mob.setGesture(2);
        phase = Phase.KISSING;
        ZallaBex.LOGGER.info("[Kiss] leaning in");
    }

    /** Empties both hands for the kiss, remembering what they held. */
    private void stowHeldItems() {
        // Copies are taken before the slots are emptied, so the saved stacks stay independent of
        // the slots.
        this.savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        this.savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        mob.setHandsStowed(true);
    }

    /** Puts back exactly what was stowed. */
    private void restoreHeldItems() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, this.savedMainhand);
        mob.setItemSlot(EquipmentSlot.OFFHAND, this.savedOffhand);
        this.savedMainhand = ItemStack.EMPTY;
        this.savedOffhand = ItemStack.EMPTY;
        mob.setHandsStowed(false);
    }

    /** A burst of hearts between the two faces at the moment of contact. */
    private void spawnHeartBurst() {
        if (!(mob.level() instanceof ServerLevel serverLevel) || target == null) {
            return;
        }
        // Midpoint between the two sets of eyes: eyes at y 65.6 and 65.0 give 65.3.
        double mx = (mob.getX() + target.getX()) / 2.0;
        double my = (mob.getEyeY() + target.getEyeY()) / 2.0;
        double mz = (mob.getZ() + target.getZ()) / 2.0;
        serverLevel.sendParticles(ParticleTypes.HEART, mx, my, mz,
                8, 0.25, 0.25, 0.25, 0.0);
    }

    /**
     * A heart burst between the mob and the player plus a soft amethyst chime,
     * without running the goal.
     */
    public static void seatedPeck(WhispersEntity mob, Player player) {
        // Particles are only sent from the server, but the sound is played either way.
        if (mob.level() instanceof ServerLevel serverLevel) {
            double mx = (mob.getX() + player.getX()) / 2.0;
            double my = (mob.getEyeY() + player.getEyeY()) / 2.0;
            double mz = (mob.getZ() + player.getZ()) / 2.0;
            serverLevel.sendParticles(ParticleTypes.HEART, mx, my, mz,
                    8, 0.25, 0.25, 0.25, 0.0);
        }
        mob.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.8F);
    }

    /** A single heart between the two faces, repeated after contact. */
    private void spawnHeartDrip() {
        if (!(mob.level() instanceof ServerLevel serverLevel) || target == null) {
            return;
        }
        double mx = (mob.getX() + target.getX()) / 2.0;
        double my = (mob.getEyeY() + target.getEyeY()) / 2.0;
        double mz = (mob.getZ() + target.getZ()) / 2.0;
        serverLevel.sendParticles(ParticleTypes.HEART, mx, my, mz,
                1, 0.15, 0.15, 0.15, 0.0);
    }

    private float yawToward(double x, double z) {
        // atan2 measures from +X, while yaw 0 faces +Z. A target straight along +Z gives 90
        // degrees, less 90, which is yaw 0.
        return (float) (Mth.atan2(z - mob.getZ(), x - mob.getX()) * (180.0 / Math.PI)) - 90.0F;
    }
}
