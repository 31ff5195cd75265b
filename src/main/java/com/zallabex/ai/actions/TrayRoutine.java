package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Dries something on a bamboo tray. The sun does the work: the agent checks
 * for open sky and rain, lays the food in a free slot, waits until it has
 * turned into the result and then gathers it.
 */
final class TrayRoutine extends CookRoutine {

    private static final int CHECK_GAP_TICKS = 20;
    /** Over and above the recipe's own time, before the tray is given up on. */
    private static final int SLACK_TICKS = 300;

    /**
     * Steps run in this order. DRY repeats until the result appears, the food is gone or the
     * budget runs out.
     */
    private enum Step { LIFT, SPREAD, DRY, GATHER }
    private Step step = Step.LIFT;

    private ItemStack raw = ItemStack.EMPTY;
    /**
     * Stays -1 until LIFT finds a free slot. That same slot is used to lay, watch and gather.
     */
    private int slot = -1;
    private boolean spread;
    private int dried;

    TrayRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** Food laid on the tray stays there if the routine stops. */
    @Override
    boolean foodLeftBehind() {
        return spread;
    }

    /** Food still in hand goes back to the bag. */
    @Override
    void abandon(@Nullable BlockEntity tray, Level level) {
        super.abandon(tray, level);
        if (!raw.isEmpty()) {
            goal.returnToBag(raw);
            raw = ItemStack.EMPTY;
        }
    }

    @Override
    void step(BlockEntity tray, Level level) {
        switch (step) {
            case LIFT -> {
                if (!CookeryCompat.trayCanDry(level, pos)) {
                    fail(level.isRaining()
                            ? "it is raining, and nothing dries in the rain"
                            : "the bamboo tray has no open sky above it");
                    return;
                }
                slot = CookeryCompat.trayFreeSlot(tray);
                if (slot < 0) {
                    fail("the bamboo tray is full");
                    return;
                }
                // Takes up to as many units as the dish lists, all of the first ingredient's kind.
                raw = goal.takeSameFromBag(dish.ingredients().get(0), dish.ingredients().size());
                if (raw.isEmpty()) {
                    fail("what you meant to dry was no longer in your bag");
                    return;
                }
                // The held stack is a copy for show. raw remains the stack handed to trayPut.
                goal.hold(raw.copy());
                wait = 5;
                step = Step.SPREAD;
            }
            case SPREAD -> {
                goal.hold(ItemStack.EMPTY);
                String name = raw.getHoverName().getString();
                // trayPut may shrink raw, so whatever is left afterwards is the part not laid.
                boolean laid = CookeryCompat.trayPut(tray, level, mob, raw, slot);
                if (!raw.isEmpty()) {
                    // Whatever the tray did not take goes back to the bag.
                    goal.returnToBag(raw);
                }
                // Cleared before the failure check, so abandon cannot return the same food again.
                raw = ItemStack.EMPTY;
                if (!laid) {
                    fail("the bamboo tray would not take the " + name);
                    return;
                }
                spread = true;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.DRY;
            }
            case DRY -> {
                ItemStack lying = CookeryCompat.trayItem(tray, slot);
                if (lying.isEmpty()) {
                    // Someone took it off the tray; nothing is left to gather.
                    spread = false;
                    fail("someone took the food off the bamboo tray");
                    return;
                }
                // Compared by item only, so any count of the result is gathered.
                if (ItemStack.isSameItem(lying, dish.result())) {
                    step = Step.GATHER;
                    wait = 5;
                    return;
                }
                // Time counts only while the tray can dry, so rain or a covered sky pauses the
                // budget instead of failing.
                if (CookeryCompat.trayCanDry(level, pos)) {
                    dried += CHECK_GAP_TICKS;
                }
                // For a recipe time of 400, this fails once dried passes 700, which is the 36th
                // check that could dry.
                if (dried > dish.time() + SLACK_TICKS) {
                    fail("the sun never got it dry");
                    return;
                }
                wait = CHECK_GAP_TICKS;
            }
            case GATHER -> {
                goal.hold(ItemStack.EMPTY);
                if (!CookeryCompat.trayTake(tray, level, mob, slot)) {
                    fail("it would not come off the bamboo tray");
                    return;
                }
                // Cleared before the hand is read: the food has left the tray even if the hand
                // comes back empty.
                spread = false;
                ItemStack dry = takeFromHand();
                if (!dry.isEmpty()) {
                    served.add(dry);
                }
                mob.swing(InteractionHand.MAIN_HAND);
                finish();
            }
        }
    }
}
