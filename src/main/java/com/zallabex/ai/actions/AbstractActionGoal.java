/*
 * Runs a pending action only while the companion holds one whose verb matches the subclass's verb
 * and whose expiry tick has not passed, and only while the owner is alive, not a spectator, in the
 * same level and within range. canUse finds the owner through ownerWithin and stores it as target.
 * canContinueToUse rechecks that stored target instead of searching again. stop ends the action,
 * and the hooks let subclasses add their own start, continue and cleanup rules. Only the server
 * side runs these goals.
 */
package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared lifecycle for pending actions.
 * A concrete action validates its verb, target distance and execution predicate;
 * {@code pendingAction} is cleared when the goal stops.
 */
public abstract class AbstractActionGoal extends Goal {
    protected static final double DEFAULT_MAX_PLAYER_DISTANCE = 16.0;

    protected final WhispersEntity mob;
    protected Player target;

    protected AbstractActionGoal(WhispersEntity mob, EnumSet<Flag> flags) {
        this.mob = mob;
        setFlags(flags);
    }

    protected abstract ActionVerb expectedVerb();

    protected abstract boolean canStartAction();

    protected abstract boolean canContinueAction();

    protected void onStop() {
    }

    protected boolean ignoreVerticalForDistance() {
        return false;
    }

    protected double maxPlayerDistance() {
        return DEFAULT_MAX_PLAYER_DISTANCE;
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide()) return false;
        PendingAction action = mob.getPendingAction();
        if (action == null || action.verb() != expectedVerb()) return false;
        // The check is strictly greater-than, so the action still runs on the tick equal to
        // expiresAt and lapses on the next one.
        if (mob.level().getGameTime() > action.expiresAt()) return false;
        Player nearest = mob.ownerWithin(maxPlayerDistance());
        if (!isValidTarget(nearest)) return false;
        // The target is stored before canStartAction so the subclass can already read it there.
        this.target = nearest;
        return canStartAction();
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.level().isClientSide()) return false;
        PendingAction action = mob.getPendingAction();
        if (action == null || action.verb() != expectedVerb()) return false;
        if (mob.level().getGameTime() > action.expiresAt()) return false;
        if (!isValidTarget(target)) return false;
        return canContinueAction();
    }

    @Override
    public void stop() {
        PendingAction current = mob.getPendingAction();
        // Clear the pending action only if it still has this goal's verb, so an action of another
        // verb set in the meantime is kept.
        if (current != null && current.verb() == expectedVerb()) {
            mob.setPendingAction(null);
        }
        mob.getNavigation().stop();
        // onStop runs before target is cleared, so subclasses can still use the target during
        // cleanup.
        onStop();
        this.target = null;
    }

    private boolean isValidTarget(Player player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        if (player.level() != mob.level()) return false;
        double distSqr;
        // Horizontal only: a mob at (0,70,0) and a player at (3,90,4) give 25, within 16²=256,
        // where the full 3D distance would be 425 and fail.
        if (ignoreVerticalForDistance()) {
            double dx = mob.getX() - player.getX();
            double dz = mob.getZ() - player.getZ();
            distSqr = dx * dx + dz * dz;
        } else {
            distSqr = mob.distanceToSqr(player);
        }
        double max = maxPlayerDistance();
        // Squared values are compared to avoid a square root, and the bound is inclusive.
        return distSqr <= max * max;
    }
}
