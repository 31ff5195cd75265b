/*
 * Base for one station's cooking sequence driven by CookGoal: the goal calls step with the
 * station's block entity, and subclasses build it from the helpers here. Each helper that acts
 * sets wait to a tick gap and returns false, so a subclass can stop and carry on at its next step
 * call. The routine ends through finish, finishLeaving or fail, which set done and the texts read
 * back through failure, left and leftLine; abandon returns any ingredient still in transit to the
 * bag.
 */
package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

abstract class CookRoutine {

    protected static final int HAND_GAP_TICKS = 10;

    protected static final int INGREDIENT_GAP_TICKS = 5;

    private static final int STEP_OFF_TRIES = 10;

    protected final CookGoal goal;
    protected final WhispersEntity mob;
    protected final CookeryCompat.Dish dish;
    protected final BlockPos pos;

    /**
     * Set by the helpers to HAND_GAP_TICKS or INGREDIENT_GAP_TICKS after each action.
     */
    int wait;

    final List<ItemStack> served = new ArrayList<>();

    private boolean done;
    @Nullable private String failure, left, leftLine;
    private boolean noFire;
    private int nextIngredient;
    private ItemStack carrying = ItemStack.EMPTY;
    private int stepOffTries;

    protected CookRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        this.goal = goal;
        this.mob = mob;
        this.dish = dish;
        this.pos = pos;
    }

    abstract void step(BlockEntity be, Level level);

    abstract boolean foodLeftBehind();

    double closeRangeSqr() {
        return 5.0;
    }

    boolean holdsStation() {
        return false;
    }

    @Nullable String doneFact(ItemStack firstServed) {
        return null;
    }

    void abandon(@Nullable BlockEntity stdBe, Level level) {
        if (!carrying.isEmpty()) {
            goal.returnToBag(carrying);
            carrying = ItemStack.EMPTY;
        }
    }

    boolean isDone() {
        return done;
    }

    @Nullable String failure() {
        return failure;
    }

    boolean failedForNoFire() {
        return noFire;
    }

    @Nullable String left() {
        return left;
    }

    @Nullable String leftLine() {
        return leftLine;
    }

    protected void finish() {
        done = true;
    }

    protected void finishLeaving(String line, String fact) {
        leftLine = line;
        left = fact;
        done = true;
    }

    protected void fail(String because) {
        failure = because;
        done = true;
    }

    protected boolean ensureFire(boolean hasHeat, Level level) {
        return ensureFire(hasHeat, level, pos.below());
    }

    /**
     * With heat present nothing happens; otherwise lighting the fire block is this call's action,
     * and when it cannot be lit noFire is recorded with the failure so failedForNoFire can tell
     * this case apart.
     */
    protected boolean ensureFire(boolean hasHeat, Level level, BlockPos fire) {
        if (hasHeat) return true;
        if (CookeryCompat.light(level, fire)) {
            mob.swing(InteractionHand.MAIN_HAND);
            wait = HAND_GAP_TICKS;
            return true;
        }
        noFire = true;
        fail("there is no fire under the " + dish.station().key
                + " and nothing there you can light");
        return false;
    }

    protected boolean clearOf(BlockPos fire) {
        // Standing on or in the fire block counts as not clear; each such call uses one try, and
        // the eleventh fails.
        if (!mob.getOnPos().equals(fire) && !mob.blockPosition().equals(fire)) return true;
        if (++stepOffTries > STEP_OFF_TRIES) {
            fail("you could not get clear of the fire");
            return false;
        }
        // Step away from the fire along the current offset (or +X if standing on its centre)
        double dx = mob.getX() - (fire.getX() + 0.5), dz = mob.getZ() - (fire.getZ() + 0.5);
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.01) { dx = 1; dz = 0; d = 1; }
        mob.getMoveControl().setWantedPosition(
                fire.getX() + 0.5 + dx / d * 1.6, fire.getY(), fire.getZ() + 0.5 + dz / d * 1.6, 1.0);
        wait = HAND_GAP_TICKS;
        return false;
    }

    protected boolean ingredientsIn() {
        return nextIngredient > 0;
    }

    /**
     * Takes two calls per ingredient: the first pulls the next one from the bag and shows a copy
     * in hand, the second empties the hand and offers it to drop. Returns true only once every
     * ingredient is in and nothing is carried; a refused item goes back to the bag before the
     * routine fails.
     */
    protected boolean addNextIngredient(Predicate<ItemStack> drop) {
        if (carrying.isEmpty()) {
            if (nextIngredient >= dish.ingredients().size()) return true;
            carrying = goal.takeFromBag((Ingredient) dish.ingredients().get(nextIngredient));
            if (carrying.isEmpty()) {
                fail("an ingredient you counted on was no longer in your bag");
                return false;
            }
            goal.hold(carrying.copy());
            wait = INGREDIENT_GAP_TICKS;
            return false;
        }
        goal.hold(ItemStack.EMPTY);
        ItemStack unit = carrying;
        carrying = ItemStack.EMPTY;
        if (!drop.test(unit)) {
            String refused = unit.getHoverName().getString();
            goal.returnToBag(unit);
            fail("the " + dish.station().key + " would not take the " + refused);
            return false;
        }
        goal.stashHand();
        mob.swing(InteractionHand.MAIN_HAND);
        nextIngredient++;
        wait = INGREDIENT_GAP_TICKS;
        return false;
    }

    protected ItemStack takeFromHand() {
        // The main-hand stack is copied before the hand is emptied, so the returned stack is
        // separate from the slot.
        ItemStack held = mob.getMainHandItem().copy();
        goal.hold(ItemStack.EMPTY);
        return held;
    }
}
