package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Roasting on a spit. If the spit is not already turning she turns it
 * herself, and switches it off again when she is done with it.
 */
final class SpitRoutine extends CookRoutine {

    /** How often she re-checks the roast. */
    private static final int CHECK_GAP_TICKS = 10;

    private enum Step { LIFT, LOAD, ROAST, TAKE }

    private Step step = Step.LIFT;
    private ItemStack raw = ItemStack.EMPTY;
    private boolean loaded;
    /** Whether she is the one turning this spit. Off again when she is done. */
    private boolean startedByHer;

    SpitRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** True while food she put on the spit is still on it. */
    @Override
    boolean foodLeftBehind() {
        return loaded;
    }

    @Override
    void abandon(@Nullable BlockEntity spit, Level level) {
        super.abandon(spit, level);
        if (!raw.isEmpty()) {
            goal.returnToBag(raw);
            raw = ItemStack.EMPTY;
        }
        // She stops only a spit she set turning herself. One already turning is left alone.
        if (startedByHer) CookeryCompat.turnSpit(level, pos, false);
    }

    @Override
    void step(BlockEntity spit, Level level) {
        switch (step) {
            case LIFT -> {
                // Whatever the spit does not take goes back to the bag once
                // she puts it on.
                raw = goal.takeSameFromBag(dish.ingredients().get(0), dish.ingredients().size());
                if (raw.isEmpty()) {
                    fail("the food you counted on was no longer in your bag");
                    return;
                }
                goal.hold(raw.copy());
                wait = 5;
                step = Step.LOAD;
            }

            case LOAD -> {
                goal.hold(ItemStack.EMPTY);
                String name = raw.getHoverName().getString();
                boolean taken = CookeryCompat.spitPut(spit, level, raw);
                // Whatever is left in raw after spitPut goes back to the bag.
                if (!raw.isEmpty()) goal.returnToBag(raw);
                raw = ItemStack.EMPTY;

                if (!taken) {
                    fail("the spit would not take the " + name);
                    return;
                }
                // loaded must be set before anything can fail, so the base class sees food on the
                // spit.
                loaded = true;
                mob.swing(InteractionHand.MAIN_HAND);
                keepTurning(level);
                wait = CHECK_GAP_TICKS;
                step = Step.ROAST;
            }

            case ROAST -> {
                // Done is checked before empty, so a finished roast goes to TAKE.
                if (CookeryCompat.spitIsDone(spit)) {
                    step = Step.TAKE;
                    wait = 5;
                    return;
                }

                if (CookeryCompat.spitIsEmpty(spit)) {
                    // Someone else took the food off the spit.
                    loaded = false;
                    fail("someone took the food off the spit");
                    return;
                }

                // Keep the spit turning while it roasts.
                keepTurning(level);
                wait = CHECK_GAP_TICKS;
            }

            case TAKE -> {
                // startedByHer is cleared here, so a later abandon does not switch the spit off a
                // second time.
                if (startedByHer) {
                    CookeryCompat.turnSpit(level, pos, false);
                    startedByHer = false;
                }

                // Hold the spit still while the food is taken off.
                BlockState turning = CookeryCompat.holdSpit(level, pos);
                goal.hold(ItemStack.EMPTY);
                boolean taken = CookeryCompat.spitTake(spit, level, mob);
                if (turning != null) CookeryCompat.releaseSpit(level, pos, turning);

                if (!taken) {
                    fail("the food would not come off the spit");
                    return;
                }
                loaded = false;

                // The roast lands in her hand.
                ItemStack roast = takeFromHand();
                if (!roast.isEmpty()) served.add(roast);
                mob.swing(InteractionHand.MAIN_HAND);
                finish();
            }
        }
    }

    /** Starts the spit turning unless it already is. */
    private void keepTurning(Level level) {
        if (CookeryCompat.spitTurning(level, pos)) return;
        CookeryCompat.turnSpit(level, pos, true);
        startedByHer = true;
    }
}
