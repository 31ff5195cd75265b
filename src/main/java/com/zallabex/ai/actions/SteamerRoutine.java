/*
 * Drives one steamer cooking pass as a fixed sequence, handling one step per step call: heat, lid
 * off, ingredient into her hand, food in, lid on, steam, lid off, food out. Most steps set wait
 * before the next call, and a step advances only on success; otherwise fail is called with a
 * reason, and abandon returns any ingredient still in her keeping to the bag. hadLid remembers the
 * lid as she found it, so it can be put back at the end. loaded tracks whether her food is still
 * inside, which is what foodLeftBehind reports.
 */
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
 * Steaming: light the fire, open the lid, load the food, cover it, wait
 * until it is done, uncover it and take the food out.
 */
final class SteamerRoutine extends CookRoutine {

    /** How often she re-checks the lid and the heat while it steams. */
    private static final int CHECK_GAP_TICKS = 10;

    /** Extra time over the dish's cook time before she gives up. */
    private static final int SLACK_TICKS = 200;

    /**
     * Listed in the order the switch below walks through them.
     */
    private enum Step { LIGHT, OPEN, LIFT, LOAD, CLOSE, STEAM, UNCOVER, TAKE }

    private Step step = Step.LIGHT;
    /**
     * Whether the steamer had a lid before she opened it, so TAKE only restores a lid that was
     * there.
     */
    private boolean hadLid;
    private boolean loaded;
    /**
     * Food lifted from the bag but not yet placed, kept so abandon can return it.
     */
    private ItemStack raw = ItemStack.EMPTY;
    /**
     * Ticks counted as steamed, added CHECK_GAP_TICKS at a time on each counted STEAM check.
     */
    private int steamed;

    SteamerRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** True while food she put in the steamer is still in it. */
    @Override
    boolean foodLeftBehind() {
        return loaded;
    }

    @Override
    void abandon(@Nullable BlockEntity steamer, Level level) {
        super.abandon(steamer, level);
        if (!raw.isEmpty()) {
            goal.returnToBag(raw);
            raw = ItemStack.EMPTY;
        }
    }

    @Override
    void step(BlockEntity steamer, Level level) {
        switch (step) {
            case LIGHT -> {
                // Stays in LIGHT until ensureFire reports heat, retrying on every call.
                if (ensureFire(CookeryCompat.steamerHasHeat(steamer, level), level)) step = Step.OPEN;
            }

            case OPEN -> {
                // A steamer with no lid goes straight to LIFT with no wait.
                hadLid = CookeryCompat.steamerHasLid(level, pos);
                if (hadLid) {
                    CookeryCompat.setSteamerLid(level, pos, false);
                    mob.swing(InteractionHand.MAIN_HAND);
                    wait = CHECK_GAP_TICKS;
                }
                step = Step.LIFT;
            }

            case LIFT -> {
                // Asks for the first listed ingredient, passing the list's length as the amount.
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
                // steamerPlace may use only part of raw. The rest is returned at once, and raw is
                // cleared so abandon cannot return it a second time.
                boolean placed = CookeryCompat.steamerPlace(steamer, level, mob, raw);
                if (!raw.isEmpty()) goal.returnToBag(raw);
                raw = ItemStack.EMPTY;

                if (!placed) {
                    fail("the steamer would not take the " + name);
                    return;
                }
                loaded = true;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.CLOSE;
            }

            case CLOSE -> {
                // The lid goes on for cooking even when hadLid is false.
                CookeryCompat.setSteamerLid(level, pos, true);
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.STEAM;
            }

            case STEAM -> {
                if (CookeryCompat.steamerIsDone(steamer)) {
                    step = Step.UNCOVER;
                    wait = 5;
                    return;
                }

                // Someone else took the food out.
                if (CookeryCompat.steamerIsEmpty(steamer)) {
                    loaded = false;
                    fail("someone took the food out of the steamer");
                    return;
                }

                // Without heat the check returns before counting, so time spent relighting does
                // not count toward the limit.
                if (!ensureFire(CookeryCompat.steamerHasHeat(steamer, level), level)) return;

                // Put the lid back if someone took it off mid-cook.
                if (!CookeryCompat.steamerHasLid(level, pos)) CookeryCompat.setSteamerLid(level, pos, true);

                // Example: a dish time of 200 gives a limit of 400. steamed reaches 410 on the
                // 41st counted check, and the routine fails.
                steamed += CHECK_GAP_TICKS;
                if (steamed > dish.time() + SLACK_TICKS) {
                    fail("the steamer never got the food done");
                    return;
                }
                wait = CHECK_GAP_TICKS;
            }

            case UNCOVER -> {
                CookeryCompat.setSteamerLid(level, pos, false);
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.TAKE;
            }

            case TAKE -> {
                goal.hold(ItemStack.EMPTY);
                if (!CookeryCompat.steamerTake(steamer, level, mob)) {
                    fail("the food would not come out of the steamer");
                    return;
                }
                loaded = false;

                // Take what landed in her hand, then pick up anything dropped nearby.
                ItemStack first = takeFromHand();
                if (!first.isEmpty()) served.add(first);
                // Then gathers anything dropped within 1.5 blocks of her, accepting every item.
                served.addAll(goal.collectDrops(mob.getBoundingBox().inflate(1.5), stack -> true));
                mob.swing(InteractionHand.MAIN_HAND);

                // Puts back the lid found at OPEN; a steamer that had none is left open.
                if (hadLid) CookeryCompat.setSteamerLid(level, pos, true);
                finish();
            }
        }
    }
}
