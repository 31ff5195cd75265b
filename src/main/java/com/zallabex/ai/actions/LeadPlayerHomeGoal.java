/*
 * Walks the companion toward the owner's stored home as a goal that holds movement and looking.
 * canStartAction looks up the home once and keeps it, and start resets the counters. Each server
 * tick, tick runs its checks in a fixed order: arrival, a lost owner, waiting, then a path request
 * that runs at most every REPATH_TICKS. Every way out sets done, which is all canContinueAction
 * reads, and fires its own WorldEventListener event. onStop checks the pending action to see
 * whether a fight ended the walk, then clears home.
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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

/**
 * LEAD_HOME: she walks ahead of the owner to the home that {@link WhispersEntity#resolveHome}
 * gives, waiting whenever the owner falls behind. The walk ends when both are home, when the
 * owner stays more than 20 blocks behind for 10 seconds, or when no path leads on; a fight that
 * takes over marks the lead as interrupted so DefendPlayerGoal can resume it.
 */
public class LeadPlayerHomeGoal extends AbstractActionGoal {

    private static final double MOVE_SPEED = 1.0;
    /** She and the owner count as home within this many blocks of it. */
    private static final double ARRIVE_DIST = 3.0;
    /** Farther than this behind her, she stops and waits for the owner. */
    private static final double WAIT_DIST = 6.0;
    /** Farther than this for LOST_TICKS, the owner is lost and the walk is over. */
    private static final double LOST_DIST = 20.0;
    /**
     * 200 ticks, which is 10 seconds at 20 ticks a second, and farTicks must reach it without a
     * break.
     */
    private static final int LOST_TICKS = 10 * 20;
    /** Ticks between path checks, and how many failed checks in a row mean the path is blocked. */
    private static final int REPATH_TICKS = 20;
    private static final int BLOCKED_CHECKS = 3;

    /**
     * Set only by a successful canStartAction and cleared by onStop, so tick relies on the start
     * check having run first.
     */
    private BlockPos home;
    /**
     * Ticks in a row that the owner has spent beyond LOST_DIST; any closer tick sets it back to 0.
     */
    private int farTicks;
    /**
     * Counts down on each tick that reaches the path step; a new path is requested when it is no
     * longer above 0 or when navigation has finished.
     */
    private int repathCounter;
    /**
     * Unreachable path results in a row; a single reachable path resets it.
     */
    private int failedPaths;
    private boolean done;

    public LeadPlayerHomeGoal(WhispersEntity mob) {
        // Claiming MOVE and LOOK keeps this goal from running alongside other goals that claim the
        // same flags.
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.LEAD_HOME;
    }

    @Override
    protected double maxPlayerDistance() {
        // The lost check below decides when the owner is too far, so the target stays valid
        // past it.
        return LOST_DIST * 2;
    }

    @Override
    protected boolean canStartAction() {
        // Only a server player can have a home resolved, so any other target means the walk cannot
        // start.
        if (!(target instanceof ServerPlayer sp)) return false;
        WhispersEntity.HomeResolution resolved = mob.resolveHome(sp);
        // No home, or a home in another dimension, cannot be walked to.
        if (resolved == null || !resolved.dim().equals(mob.level().dimension().location())) {
            ZallaBex.LOGGER.info("[Lead] no home to lead to in this dimension");
            // Clearing the pending action ends this LEAD_HOME request instead of leaving it
            // pending with nowhere to go.
            mob.setPendingAction(null);
            return false;
        }
        home = resolved.pos();
        return true;
    }

    @Override
    protected boolean canContinueAction() {
        return !done;
    }

    @Override
    public void start() {
        farTicks = 0;
        repathCounter = 0;
        failedPaths = 0;
        done = false;
        // A new walk clears any earlier interrupted flag, so onStop only ever reports an
        // interruption of this walk.
        mob.setLeadInterruptedByCombat(false);
        ZallaBex.LOGGER.info("[Lead] leading {} home to {}", target.getName().getString(), home);
    }

    @Override
    public void tick() {
        if (done || !(target instanceof ServerPlayer sp)) return;
        double ownerDist = mob.distanceTo(sp);
        mob.getLookControl().setLookAt(sp, 30.0F, 30.0F);

        // Both must be within ARRIVE_DIST of home. If only she is there, the code falls through to
        // the wait branch, where she stands still until the owner catches up.
        if (closeTo(mob.blockPosition(), home) && closeTo(sp.blockPosition(), home)) {
            done = true;
            ZallaBex.LOGGER.info("[Lead] arrived home at {}", home);
            WorldEventListener.fireLeadArrivedHome(mob, sp);
            return;
        }

        // Example: the owner stays 25 blocks away for 200 ticks in a row and the walk ends as
        // lost; one tick at 19 blocks starts the count again from 0.
        farTicks = ownerDist > LOST_DIST ? farTicks + 1 : 0;
        if (farTicks >= LOST_TICKS) {
            done = true;
            WorldEventListener.fireLeadLost(mob, sp);
            return;
        }

        // She waits at home or when the owner lags behind.
        if (ownerDist > WAIT_DIST || closeTo(mob.blockPosition(), home)) {
            mob.getNavigation().stop();
            return;
        }

        // The counter is decremented first. On the first tick after start it goes from 0 to -1, so
        // a path is requested at once. After that, a path still in progress is kept until 20 ticks
        // have passed, while finished navigation requests a new path right away.
        if (--repathCounter > 0 && !mob.getNavigation().isDone()) return;
        repathCounter = REPATH_TICKS;
        // The second argument is how near to home the path may end.
        Path path = mob.getNavigation().createPath(home, 1);
        if (path == null || !path.canReach()) {
            // Three unreachable results in a row end the walk as blocked; a reachable path in
            // between sets the count back to 0.
            if (++failedPaths >= BLOCKED_CHECKS) {
                done = true;
                WorldEventListener.fireLeadPathBlocked(mob, sp, mob.blockPosition(), home);
            }
            return;
        }
        failedPaths = 0;
        mob.getNavigation().moveTo(path, MOVE_SPEED);
    }

    @Override
    protected void onStop() {
        // A fight took her pending action over: DefendPlayerGoal resumes the lead when it ends.
        PendingAction current = mob.getPendingAction();
        // The interrupted flag is set only when the walk had not finished and her pending action
        // is now DEFEND; any other stop leaves the false value that start set.
        if (!done && current != null && current.verb() == ActionVerb.DEFEND) {
            mob.setLeadInterruptedByCombat(true);
            ZallaBex.LOGGER.info("[Lead] interrupted by combat");
        }
        // A later run has to resolve the home again through canStartAction.
        home = null;
    }

    private static boolean closeTo(BlockPos pos, BlockPos home) {
        // Strictly closer than 3 blocks, measured between block positions.
        return pos.closerThan(home, ARRIVE_DIST);
    }
}
