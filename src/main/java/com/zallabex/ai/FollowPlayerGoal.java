/*
 * Movement goal that keeps a mob near one player, for a WhispersEntity its owner and otherwise the
 * nearest player. canUse picks targetPlayer, and tick reads it until stop clears it. Each tick she
 * looks at the player and does one of five things: boards the player's vehicle, teleports when
 * past the threshold, flies straight at a flying player with gravity off, or repaths on a
 * cooldown. Gravity is switched back on either in tick when the player lands or in stop.
 */
package com.zallabex.ai;

import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;

/**
 * Follows her owner (or, for other mobs, the nearest player): repaths toward them when they wander,
 * teleports to them when too far, boards their vehicle, and flies alongside when they fly.
 */
public class FollowPlayerGoal extends Goal {

    private final PathfinderMob mob;
    private final PathNavigation navigation;
    private final double speedModifier;
    /**
     * canUse only starts once she is farther than this; compared squared.
     */
    private final float startDistance;
    /**
     * canContinueToUse ends once she is within this, unless the player rides or flies.
     */
    private final float stopDistance;
    /**
     * Also sets the search radius (four times this) and the distance past which she teleports to
     * the player or the vehicle.
     */
    private final float teleportThreshold;

    /**
     * Set by canUse, read by tick, cleared by stop.
     */
    private Player targetPlayer;
    /**
     * Counts down once per tick and is shared by walking to the player and walking to a vehicle; a
     * path is requested when it drops to zero or below.
     */
    private int repathCooldown;

    public FollowPlayerGoal(PathfinderMob mob,
                            double speedModifier,
                            float startDistance,
                            float stopDistance,
                            float teleportThreshold) {
        this.mob = mob;
        this.navigation = mob.getNavigation();
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.teleportThreshold = teleportThreshold;
        // Claims only MOVE, yet tick still drives the look control directly.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob instanceof WhispersEntity wh && !wh.isFollowEnabled()) return false;
        if (mob instanceof WhispersEntity wh && wh.isOnActiveCommission()) return false;
        // She is carrying a passenger, so she does not walk off.
        if (mob.isVehicle()) return false;

        // Searches four times the teleport threshold, e.g. a threshold of 12 searches 48 blocks.
        Player nearest = mob instanceof WhispersEntity her
                ? her.ownerWithin(teleportThreshold * 4)
                : mob.level().getNearestPlayer(mob, teleportThreshold * 4);
        if (nearest == null || nearest.isSpectator()) return false;
        // A riding player skips the start distance check, so she tries to board even when standing
        // close.
        if (nearest.isPassenger() && !mob.isPassenger()) {
            targetPlayer = nearest;
            return true;
        }
        if (mob.distanceToSqr(nearest) < startDistance * startDistance) return false;
        targetPlayer = nearest;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (targetPlayer == null || !targetPlayer.isAlive() || targetPlayer.isSpectator()) return false;
        if (mob instanceof WhispersEntity wh && !wh.isFollowEnabled()) return false;
        if (mob.isVehicle()) return false;
        // Sitting in the same vehicle as the target means the follow is done.
        if (mob.isPassenger() && mob.getVehicle() == targetPlayer.getVehicle()) return false;
        if (targetPlayer.isPassenger() && !mob.isPassenger()) return true;
        if (isPlayerFlying()) return true;
        // With startDistance above stopDistance she starts outside the outer radius and keeps
        // walking until inside the inner one.
        return mob.distanceToSqr(targetPlayer) > stopDistance * stopDistance;
    }

    @Override
    public void start() {
        // At zero, the first tick's decrement gives -1, so the first path is requested at once.
        repathCooldown = 0;
    }

    @Override
    public void stop() {
        targetPlayer = null;
        navigation.stop();
        // Undoes the no-gravity set while flying alongside.
        mob.setNoGravity(false);
    }

    @Override
    public void tick() {
        if (targetPlayer == null) return;
        // Once seated the vehicle carries her.
        if (mob.isPassenger()) return;

        if (targetPlayer.isPassenger()) {
            var vehicle = targetPlayer.getVehicle();
            if (vehicle != null) {
                if (tryBoardVehicle(vehicle)) return;
                // Boarding failed within range, so she stands and watches the rider.
                navigation.stop();
                mob.getLookControl().setLookAt(targetPlayer, 10, mob.getMaxHeadXRot());
                return;
            }
        }

        mob.getLookControl().setLookAt(targetPlayer, 10, mob.getMaxHeadXRot());

        double distSqr = mob.distanceToSqr(targetPlayer);
        // Compared squared; a WhispersEntity holding teleport keeps walking instead.
        if (distSqr > teleportThreshold * teleportThreshold
                && !(mob instanceof WhispersEntity her && her.teleportHeld())) {
            teleportNearPlayer();
            return;
        }

        if (isPlayerFlying()) {
            mob.setNoGravity(true);
            navigation.stop();
            double dist = Math.sqrt(distSqr);
            if (dist > 4.5) {
                double dx = targetPlayer.getX() - mob.getX();
                double dy = targetPlayer.getY() - mob.getY();
                double dz = targetPlayer.getZ() - mob.getZ();
                // This branch needs dist above 4.5, so dist*0.15 is at least 0.675 and the speed
                // is the 0.55 cap; e.g. dist 10 moves her 0.55 blocks per tick straight at the
                // player.
                double flySpeed = Math.min(dist * 0.15, 0.55);
                mob.setDeltaMovement(dx / dist * flySpeed, dy / dist * flySpeed, dz / dist * flySpeed);
            } else {
                // Within 4.5 blocks she hovers in place with gravity still off.
                mob.setDeltaMovement(0, 0, 0);
            }
            return;
        } else if (mob.isNoGravity()) {
            mob.setNoGravity(false);
        }

        if (--repathCooldown > 0) return;
        // Repaths about every 10 ticks rather than each tick.
        repathCooldown = this.adjustedTickDelay(10);
        navigation.moveTo(targetPlayer, speedModifier);
    }

    /**
     * Steers toward the vehicle until she's within mounting range, then sits. Returns true to skip
     * the rest of tick() — she's busy riding (or walking to the mount).
     */
    private boolean tryBoardVehicle(Entity vehicle) {
        double distSqr = mob.distanceToSqr(vehicle);
        if (distSqr <= 9.0) { // within 3 blocks — close enough to ask for a seat
            if (mob.startRiding(vehicle)) {
                navigation.stop();
                return true;
            }
            // The vehicle refused her; tick then stops and watches instead.
            return false;
        }
        if (distSqr > teleportThreshold * teleportThreshold) {
            // Too far to walk, so she lands on the vehicle and tries to mount.
            mob.teleportTo(vehicle.getX(), vehicle.getY(), vehicle.getZ());
            if (mob.startRiding(vehicle)) {
                navigation.stop();
                return true;
            }
            return false;
        }
        if (--repathCooldown <= 0) {
            repathCooldown = this.adjustedTickDelay(10);
            navigation.moveTo(vehicle, speedModifier);
        }
        // True while walking to the vehicle so tick skips its other steps.
        return true;
    }

    private boolean isPlayerFlying() {
        // Creative flight or elytra gliding both count.
        return targetPlayer != null
                && (targetPlayer.getAbilities().flying || targetPlayer.isFallFlying());
    }

    private void teleportNearPlayer() {
        mob.teleportTo(targetPlayer.getX(), targetPlayer.getY(), targetPlayer.getZ());
        navigation.stop();
    }
}
