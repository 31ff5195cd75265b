package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.FarmersCompat;
import com.zallabex.entity.WhispersEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Cooks a meal in a Farmer's Delight cooking pot. She lights the fire, adds the ingredients one at a
 * time, waits for the meal to cook, and then serves it out into its container.
 */
final class CookingPotRoutine extends CookRoutine {
    /**
     * Steps run in this order and never go back; each ends only by moving to the next, failing or
     * finishing.
     */
    private enum Step {
        LIGHT,
        ADD,
        SIMMER,
        SERVE
    }

    /** Ticks between servings lifted out of the pot. */
    private static final int SERVE_GAP_TICKS = 6;

    /** Ticks past the dish's cooking time after which a heated pot counts as having failed. */
    private static final int OVERTIME_TICKS = 100;

    /** Bounds the wait for the serving container to show up, so a pot that misreads cannot hang the verb. */
    private static final int MOVE_BUDGET = 10;

    private Step step = Step.LIGHT;

    /** Ingredient slots per round. */
    private final int slots;

    /** Slots filled so far. */
    private int slot;

    /** What is in her hands ready to add, waiting on her arm settling before it goes. */
    private ItemStack lifted = ItemStack.EMPTY;

    private long simmerStart;

    /** How many times the serving container has been looked for and not found. */
    private int moveLooks;

    /** Items the added ingredients leave behind (their crafting remainders). */
    private final Set<Item> emptied = new HashSet<>();

    /** Remainders caught around the pot, returned to her bag. */
    private final List<ItemStack> caught = new ArrayList<>();

    CookingPotRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
        // Ingredients per round: 6 ingredients over 2 rounds gives 3 slots. A round count of zero
        // or less counts as 1, and integer division drops any remainder, so 7 over 2 also gives 3.
        this.slots = dish.ingredients().size() / Math.max(1, dish.rounds());
    }

    @Override
    boolean foodLeftBehind() {
        // True once any ingredient has gone into the pot.
        return slot > 0;
    }

    @Override
    void abandon(@Nullable BlockEntity pot, Level level) {
        super.abandon(pot, level);
        if (!lifted.isEmpty()) {
            goal.returnToBag(lifted);
            lifted = ItemStack.EMPTY;
        }
        // Return anything caught so far to her bag.
        for (ItemStack stack : caught) {
            goal.returnToBag(stack);
        }
        caught.clear();
    }

    @Override
    void step(BlockEntity pot, Level level) {
        switch (step) {
            case LIGHT -> {
                // Only an empty pot is used, so every input in it was added by this routine.
                if (!FarmersCompat.potIsEmpty(pot)) {
                    fail("the cooking pot already has something in it");
                    return;
                }
                if (ensureFire(FarmersCompat.potHeated(pot), level)) {
                    step = Step.ADD;
                }
            }
            case ADD -> addNext(pot, level);
            case SIMMER -> simmer(pot, level);
            case SERVE -> serveOne(pot, level);
            default -> { }
        }
        // On failure, take back whatever ingredients already went into the pot.
        if (failure() != null && slot > 0) {
            takeBack(pot);
        }
    }

    private void addNext(BlockEntity pot, Level level) {
        // Each ingredient takes two calls: one lifts it into her hand and waits 5 ticks, the next
        // puts it in the pot.
        if (lifted.isEmpty()) {
            if (slot >= slots) {
                // Everything is in: catch the remainders dropped around the pot, then simmer.
                if (!emptied.isEmpty()) {
                    // Only remainder items noted while adding are caught, within half a block
                    // around the pot. The window stays open until serving begins.
                    DropCatch.open(mob, level, new AABB(pos).inflate(0.5),
                            candidate -> emptied.contains(candidate.getItem()), caught);
                }
                simmerStart = level.getGameTime();
                step = Step.SIMMER;
                return;
            }
            // Slot n uses the n-th listed ingredient, asking for dish.rounds() of the same item.
            lifted = goal.takeSameFromBag(dish.ingredients().get(slot), dish.rounds());
            if (lifted.isEmpty()) {
                fail("an ingredient you counted on was no longer in your bag");
                return;
            }
            goal.hold(lifted.copy());
            wait = 5;
        } else {
            // Lower the held copy before the ingredient goes in.
            goal.hold(ItemStack.EMPTY);
            ItemStack stack = lifted;
            lifted = ItemStack.EMPTY;
            // Note the ingredient's remainder before the pot takes it.
            ItemStack left = stack.getCraftingRemainingItem();
            if (!FarmersCompat.potAdd(pot, slot, stack)) {
                // The pot refused it: it goes back to her bag.
                String refused = stack.getHoverName().getString();
                goal.returnToBag(stack);
                fail("the cooking pot would not take the " + refused);
                return;
            }
            if (!left.isEmpty()) {
                emptied.add(left.getItem());
            }
            slot++;
            mob.swing(InteractionHand.MAIN_HAND);
            wait = 5;
        }
    }

    private void simmer(BlockEntity pot, Level level) {
        boolean cooked = !FarmersCompat.potMeal(pot).isEmpty() || FarmersCompat.potHasOutput(pot);
        // The cast keeps the product in long arithmetic. A dish time of 200 over 2 rounds allows
        // 200 * 2 + 100 = 500 ticks after simmering began.
        boolean overtime = level.getGameTime() - simmerStart > (long) dish.time() * dish.rounds() + OVERTIME_TICKS;
        // Serving waits for a meal or output to exist, and then for the pot to run out or the time
        // to pass.
        if (cooked && (FarmersCompat.potRanOut(pot, slots) || overtime)) {
            DropCatch.close(mob);
            // Return the caught remainders before serving.
            for (ItemStack stack : caught) {
                goal.returnToBag(stack);
            }
            caught.clear();
            step = Step.SERVE;
            wait = 5;
            return;
        }
        if (!ensureFire(FarmersCompat.potHeated(pot), level)) {
            // The fire went out; relighting comes before the timeout.
            return;
        }
        // The pot is heated but the meal is past due.
        if (overtime) {
            fail("the cooking pot never cooked it");
        }
    }

    private void serveOne(BlockEntity pot, Level level) {
        // Take any finished output first, then serve the meal into its container.
        ItemStack loose = FarmersCompat.potTakeOutput(pot);
        if (!loose.isEmpty()) {
            took(loose, level);
            return;
        }
        if (FarmersCompat.potMeal(pot).isEmpty()) {
            // Once anything has been served, an empty pot means the meal is all out, and that
            // counts as success.
            if (served.isEmpty()) {
                fail("nothing came out of the cooking pot");
            } else {
                done(pot);
            }
            return;
        }
        ItemStack container = FarmersCompat.potContainer(pot);
        if (container.isEmpty()) {
            // No container to serve into yet: wait, up to a limit.
            if (++moveLooks > MOVE_BUDGET) {
                fail("the food would not come out of the cooking pot");
            }
            return;
        }
        // One container's worth is served per call, with SERVE_GAP_TICKS between servings.
        ItemStack serving = FarmersCompat.potServe(pot, container.copyWithCount(1));
        if (serving.isEmpty()) {
            if (served.isEmpty()) {
                fail("the food would not come out of the cooking pot");
            } else {
                done(pot);
            }
            return;
        }
        took(serving, level);
    }

    private void took(ItemStack food, Level level) {
        served.add(food);
        goal.hold(food.copy());
        mob.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.BLOCKS, 1.0f, 1.0f);
        wait = SERVE_GAP_TICKS;
    }

    // Return any leftover inputs to her bag and finish.
    private void done(BlockEntity pot) {
        takeBack(pot);
        finish();
    }

    private void takeBack(BlockEntity pot) {
        for (ItemStack stack : FarmersCompat.potTakeInputs(pot)) {
            goal.returnToBag(stack);
        }
    }
}
