package com.zallabex.ai;

import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the companion at least {@link #comfortableDistance} away from the
 * owner whenever the owner is inside the personal-space radius. When the player
 * walks up of their own accord, the check backs off: approaching is treated as
 * the player choosing proximity.
 */
public class PersonalSpaceGoal extends Goal {
    private final WhispersEntity mob;
    private final float personalSpaceRadius;
    private final float comfortableDistance;
    private final double speedModifier;

    private Player targetPlayer;
    private int repathCooldown;
    private Vec3 trackedPlayerPos;
    /** True when the player has come to us voluntarily — crowding is allowed until they leave. */
    private boolean playerChoseProximity = true;

    public PersonalSpaceGoal(WhispersEntity mob, float personalSpaceRadius, float comfortableDistance, double speedModifier) {
        this.mob = mob;
        this.personalSpaceRadius = personalSpaceRadius;
        this.comfortableDistance = comfortableDistance;
        this.speedModifier = speedModifier;
        // Only MOVE is claimed, so look goals can still run while the companion backs off.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!mob.isFollowEnabled()) return false;
        // Commissions own the movement while they run.
        if (mob.isOnActiveCommission()) return false;
        // The owner is only looked up within comfortableDistance, so a personal-space radius
        // larger than that has no extra effect here.
        Player nearest = mob.ownerWithin(comfortableDistance);
        if (nearest == null || nearest.isSpectator()) return false;
        updateApproachState(nearest);
        // The latch starts set, so this goal stays idle until the owner has been seen outside the
        // personal-space radius at least once.
        if (playerChoseProximity) return false;
        double distSqr = mob.distanceToSqr(nearest);
        if (distSqr >= personalSpaceRadius * personalSpaceRadius) return false;
        targetPlayer = nearest;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (targetPlayer == null || !targetPlayer.isAlive() || targetPlayer.isSpectator()) return false;
        // A running goal has to notice follow being turned off too.
        if (!mob.isFollowEnabled()) return false;
        updateApproachState(targetPlayer);
        if (playerChoseProximity) return false;
        // The navigation counts the spot as reached up to a block short of it, so the goal ends
        // once its navigation is done.
        if (mob.getNavigation().isDone()) return false;
        // Starts inside the personal-space radius but keeps going until comfortableDistance is
        // reached, so the goal does not flicker on and off at the edge.
        return mob.distanceToSqr(targetPlayer) < comfortableDistance * comfortableDistance;
    }

    @Override
    public void start() {
        repathCooldown = 0;
    }

    @Override
    public void stop() {
        targetPlayer = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (targetPlayer == null) return;
        // start() resets this to 0, so the first tick moves at once; after that, a new path is
        // requested about every 10 ticks.
        if (--repathCooldown > 0) return;
        repathCooldown = adjustedTickDelay(10);
        Vec3 away = mob.position().subtract(targetPlayer.position()).normalize();
        // away is normalised in 3D, but only x and z are used, so with a height difference the
        // target ends up horizontally closer than comfortableDistance. Example: companion 1 block
        // east on level ground with comfortableDistance 4 gives a target 4 blocks east of the
        // owner.
        double tx = targetPlayer.getX() + away.x * comfortableDistance;
        double tz = targetPlayer.getZ() + away.z * comfortableDistance;
        mob.getNavigation().moveTo(tx, mob.getY(), tz, speedModifier);
    }

    /**
     * Detects a voluntary approach (the player walking toward the companion) and
     * un-latches it once the player is outside the personal-space radius again.
     */
    private void updateApproachState(Player player) {
        Vec3 pos = player.position();
        if (trackedPlayerPos != null) {
            double vx = pos.x - trackedPlayerPos.x;
            double vz = pos.z - trackedPlayerPos.z;
            // Ignores horizontal movement below 0.01 blocks between checks, so idle jitter does
            // not count as an approach.
            if (vx * vx + vz * vz > 1.0e-4) {
                Vec3 toMob = mob.position().subtract(pos);
                // A positive dot product means the step had a component toward the companion.
                // Example: the owner steps +0.2 x with the companion 3 blocks east, giving 0.6, so
                // the latch is set.
                if (vx * toMob.x + vz * toMob.z > 0.0) {
                    playerChoseProximity = true;
                }
            }
        }
        // Both canUse and canContinueToUse call this, so the movement is measured between
        // consecutive checks.
        trackedPlayerPos = pos;
        if (playerChoseProximity && mob.distanceToSqr(player) > personalSpaceRadius * personalSpaceRadius) {
            playerChoseProximity = false;
        }
    }
}
