/*
 * Walks the mob to `target` and drops the kept food that `CompanionData` holds under the pending
 * action's param at the target's feet, then logs each stack it handed back. `canStartAction` needs
 * a pending action, a running server and stored food matching that param. `tick` walks until
 * within range, then calls `deliver` once and sets `returned`, which ends the goal through
 * `canContinueAction`. `onStop` posts one "food_returned" event per stack that `deliver` captured.
 */
package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Brings back what the player held out for her: walks to the player and drops the kept food at their feet.
 */
public class ReturnFoodGoal extends AbstractActionGoal {

    private static final double RETURN_RANGE_SQR = 4.0;     // hand it over at 2 blocks
    private static final double MOVE_SPEED = 1.1;

    /**
     * Set after the first delivery attempt even when `deliver` dropped nothing, so the goal ends
     * instead of retrying.
     */
    private boolean returned;
    /**
     * Stays null unless `deliver` actually spawned drops, so `onStop` logs nothing for a run that
     * handed nothing back.
     */
    private List<ItemStack> returnedStacks; // captured at the hand-off to log

    public ReturnFoodGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() { return ActionVerb.RETURN_FOOD; }

    @Override
    protected boolean canStartAction() {
        PendingAction pending = mob.getPendingAction();
        if (pending == null) return false;
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        return CompanionData.of(mob).hasFedFood(pending.param());
    }

    @Override
    protected boolean canContinueAction() { return !returned; }

    @Override
    public void start() {
        // Reset on every start so a reused goal instance does not carry the last run's state.
        returned = false;
        returnedStacks = null;
    }

    @Override
    protected void onStop() {
        if (returnedStacks == null) return;
        for (ItemStack stack : returnedStacks) {
            Models.EventLog ev = new Models.EventLog();
            ev.kind = "food_returned";
            ev.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            ev.count = stack.getCount();
            Brain.postEventLog(mob.ownerId(), ev);
        }
    }

    @Override
    public void tick() {
        // With no target this tick does nothing at all.
        if (returned || target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Compared squared against squared range, e.g. 3 blocks away gives 9, which is over 4, so
        // she keeps walking.
        double distSqr = mob.distanceToSqr(target);
        if (distSqr > RETURN_RANGE_SQR) {
            mob.getNavigation().moveTo(target, MOVE_SPEED);
            return;
        }
        mob.getNavigation().stop();
        deliver();
        returned = true;
    }

    /** Drops the kept food at the player's feet to be picked up. */
    private void deliver() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;

        PendingAction pending = mob.getPendingAction();
        // The request may have been cleared during the walk, in which case null is passed on to
        // `takeFedFood`.
        String param = pending != null ? pending.param() : null;
        // Pull only the kept food this request names.
        List<ItemStack> stacks = CompanionData.of(mob).takeFedFood(param);
        if (stacks.isEmpty()) return; // nothing left to hand back

        for (ItemStack stack : stacks) {
            int remaining = stack.getCount();
            while (remaining > 0) {
                // Splits oversized counts into legal stacks, e.g. 70 of an item with max stack 64
                // drops as 64 then 6.
                int n = Math.min(remaining, stack.getMaxStackSize());
                remaining -= n;
                ItemEntity drop = new ItemEntity(mob.level(), target.getX(), target.getY() + 0.25, target.getZ(),
                        stack.copyWithCount(n));
                // A small upward nudge, with the pickup delay removed so the player can take it at
                // once.
                drop.setDeltaMovement(0.0, 0.1, 0.0);
                drop.setNoPickUpDelay();
                drop.addTag("koamc_companion_drop");
                mob.level().addFreshEntity(drop);
            }
        }
        mob.swing(InteractionHand.MAIN_HAND);
        returnedStacks = stacks;
    }
}
