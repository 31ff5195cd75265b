// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority, each control flag held by one running goal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Minecraft, control flags cannot be disabled and goals cannot be removed.
 */
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void tick() {
        for (WrappedGoal wrapped : this.availableGoals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        this.lockedFlags.entrySet().removeIf(entry -> !entry.getValue().isRunning());
        for (WrappedGoal wrapped : this.availableGoals) {
            if (wrapped.isRunning() || !this.flagsAvailableFor(wrapped) || !wrapped.canUse()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = this.lockedFlags.put(flag, wrapped);
                if (holder != null) holder.stop();
            }
            wrapped.start();
        }
        this.tickRunningGoals(true);
    }

    // Free flags, or flags held by a running goal that this one may interrupt (lower number = higher priority).
    private boolean flagsAvailableFor(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.getFlags()) {
            WrappedGoal holder = this.lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(wrapped)) return false;
        }
        return true;
    }

    public void tickRunningGoals(boolean tickAllRunning) {
        for (WrappedGoal wrapped : this.availableGoals) {
            if (wrapped.isRunning() && (tickAllRunning || wrapped.requiresUpdateEveryTick())) wrapped.tick();
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return this.availableGoals;
    }
}
