package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.TavernCompat;
import com.zallabex.entity.WhispersEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Cooking routine for a tavern barrel: open the lid, pour in the buckets, measure out and add
 * the remaining ingredients, and put the lid back on. On abandon, a bucket still in hand and any
 * measured ingredients go back to the bag. The result never comes back to the inventory: it is
 * poured at the barrel's tap. Once any liquid is in the barrel, the food counts as left behind.
 */
final class BarrelRoutine extends CookRoutine {
    private enum Step { OPEN, POUR, MEASURE, ADD, SEAL }

    private Step step = Step.OPEN;
    private final int juices;

    /** Buckets poured into the barrel so far. */
    private int poured;
    /** The bucket currently held for pouring. */
    private ItemStack bucket = ItemStack.EMPTY;

    /** The exact stacks set aside for the non-juice ingredients. */
    private final List<ItemStack> measured = new ArrayList<>();
    /** Index of the next measured ingredient to add. */
    private int added;
    /** True once the current ingredient has been lifted but not yet added. */
    private boolean shown;

    /** The most bottles the measurement allows. */
    private int bottles = 16;
    /** True once any liquid is in the barrel — past this point a failure cannot be undone. */
    private boolean begun;

    BarrelRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
        // strokes() is used as the count of leading ingredients taken from the bag as buckets.
        // With 0, the dish's liquid is poured instead.
        this.juices = dish.strokes();
    }

    @Override
    boolean foodLeftBehind() {
        // True from the first successful pour until the barrel is sealed.
        return begun;
    }

    @Override
    double closeRangeSqr() {
        // Within 3 blocks of the barrel.
        return 9.0;
    }

    @Override
    void abandon(@Nullable BlockEntity barrel, Level level) {
        super.abandon(barrel, level);
        // A bucket copied from dish.liquid() never came from the bag, so it is not returned.
        if (!bucket.isEmpty() && juices > 0) {
            goal.returnToBag(bucket);
        }
        bucket = ItemStack.EMPTY;
        // Stacks already added were emptied by copyAndClear or by the barrel, so only ingredients
        // not yet added go back.
        for (ItemStack stack : measured) {
            if (!stack.isEmpty()) {
                goal.returnToBag(stack);
            }
        }
        measured.clear();
    }

    @Override
    void step(BlockEntity barrel, Level level) {
        switch (step) {
            case OPEN -> {
                if (!TavernCompat.barrelIsIdle(barrel)) {
                    fail("the barrel already has something in it");
                    return;
                }
                // Take the lid off if it is still on.
                if (!TavernCompat.barrelIsOpen(barrel) && !TavernCompat.barrelOpen(barrel, mob)) {
                    fail("the lid of the barrel would not come off");
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.POUR;
            }

            case POUR -> pourNext(barrel);

            case MEASURE -> measure();

            case ADD -> addNext(barrel);

            case SEAL -> {
                // Put the lid back on.
                TavernCompat.barrelClose(barrel, mob);
                mob.swing(InteractionHand.MAIN_HAND);
                // Clearing begun at sealing means the food no longer counts as left behind.
                begun = false; // sealed — it is the barrel's now, not a held ingredient
                String drink = dish.result().getHoverName().getString();
                finishLeaving("sealed", "You filled the barrel, put the lid on and left " + drink + " to ferment in it, "
                    + bottles + (bottles == 1 ? " bottle" : " bottles")
                    + " of it. It stays in the barrel and gets better the longer it sits; it is poured at the barrel's tap, a bottle at a time.");
            }
        }
    }

    /** Hold up the next bucket, then tip it into the barrel. */
    private void pourNext(BlockEntity barrel) {
        if (bucket.isEmpty()) {
            // Exactly four buckets are poured before measuring, whatever the juice count.
            if (poured >= 4) {
                // All buckets are in; measure the rest now.
                step = Step.MEASURE;
                return;
            }
            bucket = juices > 0
                ? goal.takeFromBag(dish.ingredients().get(poured))
                : dish.liquid().copy();
            if (bucket.isEmpty()) {
                fail("a bucket of juice you counted on was no longer in your bag");
                return;
            }
            // A copy is shown in hand; the routine keeps its own stack until the pour.
            goal.hold(bucket.copy()); // the bucket is held up before pouring
            wait = 5;
            return;
        }
        goal.hold(ItemStack.EMPTY); // tipped into the barrel

        ItemStack full = bucket;
        // Cleared before the pour, so abandon after a failed pour cannot return the same bucket to
        // the bag a second time.
        bucket = ItemStack.EMPTY;
        String name = full.getHoverName().getString();
        if (!TavernCompat.barrelPour(barrel, mob, full)) {
            // The barrel would not take it; a bucket taken from the bag goes back there.
            if (juices > 0) {
                goal.returnToBag(full);
            }
            fail("the barrel would not take the " + name);
            return;
        }
        if (juices > 0) {
            // The emptied bucket goes back in the bag.
            goal.stashHand();
        } else {
            takeFromHand(); // the liquid did not come from the bag
        }
        // From here on the barrel holds liquid, so a failure can no longer be undone.
        begun = true;
        poured++;
        mob.swing(InteractionHand.MAIN_HAND);
        wait = 5;
    }

    /** Work out how much of each extra ingredient goes in, and set that much aside. */
    private void measure() {
        for (int i = juices; i < dish.ingredients().size(); i++) {
            Ingredient ingredient = dish.ingredients().get(i);
            // Each extra ingredient is capped at 16, matching the starting bottle count. Stacks
            // taken so far stay in measured, which abandon returns.
            ItemStack stack = goal.takeSameFromBag(ingredient, 16);
            if (stack.isEmpty()) {
                fail("an ingredient you counted on was no longer in your bag");
                return;
            }
            measured.add(stack);
            // Bottles is the smallest count taken. Example: 16, 5 and 9 give 5 bottles, and 11 and
            // 4 are returned below. With no extra ingredients it stays 16.
            bottles = Math.min(bottles, stack.getCount());
        }
        // Trim each stack to the shared count so every bottle carries the full recipe.
        for (ItemStack stack : measured) {
            if (stack.getCount() > bottles) {
                // split takes the excess off, leaving exactly bottles in the measured stack.
                goal.returnToBag(stack.split(stack.getCount() - bottles));
            }
        }
        step = measured.isEmpty() ? Step.SEAL : Step.ADD;
    }

    /** Lift the next secondary ingredient and drop it into the barrel. */
    private void addNext(BlockEntity barrel) {
        if (added >= measured.size()) {
            wait = 10; // pause before the lid goes on
            step = Step.SEAL;
            return;
        }
        ItemStack stack = measured.get(added);
        // Adding takes two calls: the first only holds the ingredient up, the second drops it in.
        if (!shown) {
            goal.hold(stack.copy());
            shown = true;
            wait = 5;
            return;
        }
        shown = false;
        goal.hold(ItemStack.EMPTY);
        String name = stack.getHoverName().getString();
        boolean taken = TavernCompat.barrelAdd(barrel, mob, stack);
        // Whatever stayed in the stack goes back to the bag.
        if (!stack.isEmpty()) {
            // copyAndClear empties the measured entry, so abandon will not return these items
            // again.
            goal.returnToBag(stack.copyAndClear());
        }
        if (!taken) {
            fail("the barrel would not take the " + name);
            return;
        }
        added++;
        mob.swing(InteractionHand.MAIN_HAND);
        wait = 5;
    }
}
