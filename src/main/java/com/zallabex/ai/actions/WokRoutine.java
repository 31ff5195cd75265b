package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The wok, done as real pot work: light it, oil it, drop each
 * ingredient in turn, stir until it is cooked, then take it off with
 * a shovel and carry it over.
 */
final class WokRoutine extends CookRoutine {

    /**
     * Steps only move forward in this order. A failed step either retries on the next call or ends
     * the routine through fail.
     */
    private enum Step { LIGHT, OIL, ADD, STIR, PLATE }

    private Step step = Step.LIGHT;
    /**
     * Set once per routine. A 200-tick dish with 4 strokes gives 200 / 5 = 40 ticks between
     * strokes, while 400 ticks would give 80, clamped to 40. The +1 keeps a zero-stroke dish from
     * dividing by zero.
     */
    private final int stirGap;
    private final ItemStack shovel = CookeryCompat.newShovel();
    private int hits;
    private int plateTries;

    WokRoutine(CookGoal goal, WhispersEntity mob,
               CookeryCompat.Dish dish, BlockPos pot) {
        super(goal, mob, dish, pot);
        // Spread the strokes evenly over the cook time so the last one
        // lands a moment before the dish is ready.
        this.stirGap = Mth.clamp(dish.time() / (dish.strokes() + 1),
                MIN_STIR_GAP_TICKS, MAX_STIR_GAP_TICKS);
    }

    private static final int MIN_STIR_GAP_TICKS = 4;
    private static final int MAX_STIR_GAP_TICKS = 40;

    /** Attempts at taking the food out before giving up. */
    private static final int PLATE_TRIES = 3;

    @Override
    boolean foodLeftBehind() {
        // Oil and the food already put in are in the wok whatever the
        // cook decides next, stirring included.
        return ingredientsIn() || step == Step.STIR || step == Step.PLATE;
    }

    @Override
    void step(BlockEntity pot, Level level) {
        switch (step) {
            case LIGHT -> {
                if (ensureFire(CookeryCompat.potHasHeat(pot, level), level)) {
                    step = Step.OIL;
                }
            }
            case OIL -> {
                // Held only while the oil goes into the wok.
                goal.hold(CookeryCompat.newOil());
                // Unlike plating, a refused oil ends the routine at once with no retry.
                if (!CookeryCompat.placeOil(pot, level, mob)) {
                    fail("the wok would not take the oil");
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.ADD;
            }
            case ADD -> {
                if (addNextIngredient(unit ->
                        CookeryCompat.addIngredient(pot, level, mob, unit))) {
                    // The shovel goes in hand only once addNextIngredient reports true, and it
                    // stays there for every stroke.
                    goal.hold(shovel);
                    step = Step.STIR;
                }
            }
            case STIR -> stir(pot, level);
            case PLATE -> plate(pot, level);
        }
    }

    private void stir(BlockEntity pot, Level level) {
        int status = CookeryCompat.potStatus(pot);
        // Status 2 or 3: the wok is done, move on to plating.
        if (status == 2 || status == 3) {
            step = Step.PLATE;
            wait = 5;
            return;
        }
        // Before the first stroke, any other status is tolerated and stirring goes ahead.
        if (status != 1 && hits > 0) {
            // The wok left the cooking state after stirring had begun.
            ZallaBex.LOGGER.warn(
                    "[Cook] wok status {} while stirring {}", status, dish.id());
            fail("the wok stopped cooking");
            return;
        }
        // Without heat no stroke is made and hits and wait stay as they are, so the next call
        // tries the fire again.
        if (!ensureFire(CookeryCompat.potHasHeat(pot, level), level)) {
            return;
        }
        CookeryCompat.stir(pot, level, mob, shovel);
        mob.swing(InteractionHand.MAIN_HAND);
        // Post-increment, so this is true only for the very first stroke, after the wok has been
        // stirred once.
        if (hits++ == 0) {
            // After the first stroke the wok has committed to a result;
            // warn when it is not the dish that was planned.
            ItemStack cooking = CookeryCompat.potResult(pot);
            if (!ItemStack.isSameItem(cooking, dish.result())) {
                ZallaBex.LOGGER.warn(
                        "[Cook] the wok is making {} where {} was planned",
                        BuiltInRegistries.ITEM.getKey(cooking.getItem()), dish.id());
            }
        }
        wait = stirGap;
    }

    private void plate(BlockEntity pot, Level level) {
        // Take the food out with the shovel when the wok needs no
        // carrier, otherwise with the dish's own carrier scaled to the
        // pot's count.
        ItemStack out = CookeryCompat.potResult(pot);
        // At least one carrier even when the result reads empty. A count of 3 asks for 3 carriers.
        int portions = Math.max(1, out.getCount());
        ItemStack held;
        if (!CookeryCompat.potHasCarrier(pot)) {
            held = shovel;
        } else if (ItemStack.isSameItem(out, dish.result())
                && dish.carrier().getItems().length > 0) {
            held = dish.carrier().getItems()[0].copyWithCount(portions);
        } else {
            // Not the planned dish, or no carrier known: fall back to bowls.
            held = new ItemStack(Items.BOWL, portions);
        }
        goal.hold(ItemStack.EMPTY);
        if (!CookeryCompat.takeOut(pot, level, mob, held)) {
            // Pick the shovel back up and retry a few times before giving up.
            goal.hold(shovel);
            // Fails on the third refused take-out. The first two wait 10 and try again.
            if (++plateTries >= PLATE_TRIES) {
                fail("the food would not come out of the wok");
            } else {
                wait = 10;
            }
            return;
        }

        // Whatever stack came out of the pot is what gets served.
        ItemStack plated = takeFromHand();
        mob.swing(InteractionHand.MAIN_HAND);
        // An empty hand after a successful take-out still finishes the routine, just with nothing
        // served.
        if (!plated.isEmpty()) {
            served.add(plated);
        }
        finish();
    }
}
