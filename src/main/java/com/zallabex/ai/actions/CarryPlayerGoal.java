/*
 * Walks the mob to the target player and carries them as a passenger, in two phases. While WALKING
 * it re-paths whenever navigation finishes and gives up after WALK_TIMEOUT_TICKS by clearing the
 * pending action; within 1.5 blocks it stows its held items and mounts the player. While CARRYING
 * it handles only the automatic trip home: within 24 blocks of the mob's home it picks a landing
 * spot through CarryTerrain, and on touchdown snaps there and fires the arrival event. onStop
 * dismounts the player and restores the stowed items.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.perception.WorldEventListener;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class CarryPlayerGoal extends AbstractActionGoal {

    public static final int CARRY_TIMEOUT_TICKS = 12000;

    /**
     * Distances here are squared: 2.25 is 1.5 blocks and TOUCHDOWN_SQ is 0.2 blocks.
     */
    private static final double ARRIVE_DIST_SQ = 2.25;

    private static final int WALK_TIMEOUT_TICKS = 200;

    private static final double LANDING_PICK_DIST_SQ = 24.0 * 24.0;

    private static final double TOUCHDOWN_SQ = 0.04;

    private enum Phase {
        WALKING,
        CARRYING
    }

    private Phase phase;
    private int walkTicks;

    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    public CarryPlayerGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.CARRY;
    }

    @Override
    protected boolean canStartAction() {
        return target != null && !target.isPassenger();
    }

    @Override
    protected boolean canContinueAction() {
        // Ends the goal once the player is no longer riding, whatever removed them, so onStop can
        // put the held items back.
        if (phase == Phase.CARRYING && !mob.isVehicle()) {
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        phase = Phase.WALKING;
        walkTicks = 0;
        mob.getNavigation().moveTo(target, 1.0);
        ZallaBex.LOGGER.info("[Carry] walking to player");
    }

    @Override
    public void tick() {
        if (phase == Phase.CARRYING) {
            tickAutoNav();
            return;
        }
        if (phase != Phase.WALKING) return;

        // The give-up path only clears the pending action and returns; it does not stop navigation
        // or end the goal itself.
        if (++walkTicks > WALK_TIMEOUT_TICKS) {
            ZallaBex.LOGGER.info("[Carry] could not reach player, giving up");
            mob.setPendingAction(null);
            return;
        }
        if (target == null) return;
        double distSq = mob.distanceToSqr(target);
        if (distSq < ARRIVE_DIST_SQ) {
            pickUp();
        } else if (mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(target, 1.0);
        }
    }

    private void tickAutoNav() {
        BlockPos home = mob.getCarryAutoNav();
        if (home == null) return;
        // Pick a landing spot once close enough to home
        if (mob.getCarryLanding() == null) {
            double hx = home.getX() + 0.5 - mob.getX();
            double hz = home.getZ() + 0.5 - mob.getZ();
            // The landing is chosen once, from 24 blocks out horizontally, and cached on the mob;
            // later ticks reuse it until touchdown.
            if (hx * hx + hz * hz > LANDING_PICK_DIST_SQ) return;
            Vec3 landing = new CarryTerrain(mob.level()).landing(home);
            mob.setCarryLanding(landing);
            ZallaBex.LOGGER.info("[Carry] landing at {} for home {}", landing, home);
        }
        Vec3 landing = mob.getCarryLanding();
        if (mob.position().distanceToSqr(landing) > TOUCHDOWN_SQ) return;

        // Clearing auto-nav first means later ticks return at the null home check instead of
        // landing again.
        mob.clearCarryAutoNav();
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setPos(landing.x, landing.y, landing.z);
        if (target instanceof ServerPlayer sp)
            WorldEventListener.fireLeadArrivedHome(mob, sp);
        ZallaBex.LOGGER.info("[Carry] arrived home at {}", landing);
    }

    @Override
    protected void onStop() {
        if (mob.isVehicle() && target != null && target.getVehicle() == mob) {
            target.stopRiding();
        }

        mob.clearCarryAutoNav();
        // Items are stowed only by a pickUp that reaches CARRYING; a failed mount has already
        // restored them and left the phase at WALKING.
        if (phase == Phase.CARRYING) restoreHeldItems();
        phase = null;
    }

    private void pickUp() {
        mob.getNavigation().stop();
        stowHeldItems();
        // Forced mount; on failure the saved items go back so the hands are not left empty.
        if (target.startRiding(mob, true)) {
            phase = Phase.CARRYING;
            mob.setYRot(target.getYRot());
            mob.setYBodyRot(target.getYRot());
            ZallaBex.LOGGER.info("[Carry] picked up player");
            PendingAction p = mob.getPendingAction();
            if (p != null && "home".equals(p.param())) {
                mob.tryCarryHome();
            }
        } else {
            restoreHeldItems();
            ZallaBex.LOGGER.warn("[Carry] startRiding failed");
            mob.setPendingAction(null);
        }
    }

    private void stowHeldItems() {
        // Copies are saved before both hands are emptied; restoreHeldItems puts them back and
        // resets the fields to EMPTY.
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
}
