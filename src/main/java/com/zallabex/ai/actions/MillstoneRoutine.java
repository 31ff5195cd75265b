package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Grinding: lift the grain, pour it into the millstone, then bind the mob to the
 * millstone so she walks it round, and take out whatever it produces.
 *
 * <p>All millstone access goes through {@link CookeryCompat}: bind the mob, take or
 * collect the output, unbind.</p>
 */
final class MillstoneRoutine extends CookRoutine {

    /** Ticks she'll stay bound to the millstone before giving up on the grind. */
    private static final int GRIND_BUDGET_TICKS = 20 * 60;
    /** How many times the harness is re-offered before giving up. */
    private static final int MAX_HARNESS_TRIES = 3;

    /**
     * Run strictly in order; each step sets the next one.
     */
    private enum Step { LIFT, POUR, GRIND }

    private Step step = Step.LIFT;
    private ItemStack grain = ItemStack.EMPTY;
    /**
     * True from the moment the millstone takes the grain until its output is taken out.
     */
    private boolean poured;
    /**
     * Records only whether her own bind took; abandon releases the millstone only if this is set
     * and it is still bound to her.
     */
    private boolean harnessed;
    private int harnessTries;
    /**
     * Counts only calls where she is bound; unbound calls count against harnessTries instead.
     */
    private int ground;

    MillstoneRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    @Override
    boolean foodLeftBehind() {
        return poured;
    }

    @Override
    void abandon(@Nullable BlockEntity millstone, Level level) {
        super.abandon(millstone, level);
        if (!grain.isEmpty()) {
            goal.returnToBag(grain);
            grain = ItemStack.EMPTY;
        }
        // Don't leave her bound to the millstone after giving up.
        if (harnessed && millstone != null && CookeryCompat.millstoneBoundTo(millstone, mob)) {
            CookeryCompat.millstoneUnbind(millstone);
        }
    }

    @Override
    void step(BlockEntity millstone, Level level) {
        switch (step) {
            case LIFT -> {
                // Asks for the first ingredient, in a quantity equal to the number of ingredients
                // the dish lists.
                grain = goal.takeSameFromBag(dish.ingredients().get(0), dish.ingredients().size());
                if (grain.isEmpty()) {
                    fail("what you meant to grind was no longer in your bag");
                    return;
                }
                // She holds a copy for show; grain keeps the stack that will be poured.
                goal.hold(grain.copy());
                wait = 5;
                step = Step.POUR;
            }
            case POUR -> {
                goal.hold(ItemStack.EMPTY);
                // The name is read before the put, because the put can shrink the stack.
                String named = grain.getHoverName().getString();
                boolean took = CookeryCompat.millstonePut(millstone, level, grain);
                // Whatever the millstone didn't take goes back to the bag, even on success.
                if (!grain.isEmpty()) {
                    goal.returnToBag(grain);
                }
                grain = ItemStack.EMPTY;
                if (!took) {
                    fail("the millstone would not take the " + named);
                    return;
                }
                poured = true;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.GRIND;
            }
            case GRIND -> {
                if (CookeryCompat.millstoneHasOutput(millstone)) {
                    // Drop the harness, then take the output out.
                    CookeryCompat.millstoneUnbind(millstone);
                    harnessed = false;
                    List<ItemStack> flour = CookeryCompat.millstoneTakeOutput(millstone);
                    if (flour.isEmpty()) {
                        // Nothing could be taken directly — sweep up dropped items nearby.
                        flour = goal.collectDrops(new AABB(pos).inflate(2.5), s -> true);
                    }
                    served.addAll(flour);
                    // The grain has come back out as output, so nothing is left behind in the
                    // millstone.
                    poured = false;
                    finish();
                    return;
                }
                // Re-offer the harness until it binds; after too many refusals there is
                // no room to walk the millstone round.
                if (!CookeryCompat.millstoneBoundTo(millstone, mob)) {
                    // Counts every unbound call, including after a bind that later came loose.
                    // With a limit of 3, she binds three times and fails on the fourth unbound
                    // call.
                    harnessTries++;
                    if (harnessTries > MAX_HARNESS_TRIES) {
                        fail("there was no room to walk the millstone round");
                        return;
                    }
                    CookeryCompat.millstoneBind(millstone, mob);
                    harnessed = CookeryCompat.millstoneBoundTo(millstone, mob);
                    wait = 10;
                    return;
                }
                ground++;
                // 20 * 60 is 1200 bound calls before she gives up.
                if (ground > GRIND_BUDGET_TICKS) {
                    fail("the millstone never finished grinding");
                }
            }
        }
    }
}
