package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Drives Cookery's stockpot by hand: the agent lights it, takes the lid off,
 * pours in the base and the ingredients, puts the lid on, waits while it
 * simmers and then serves.
 *
 * <p>A lid that was already on the pot is kept aside while the pot is open
 * and goes back on once serving is done.
 */
final class StockpotRoutine extends CookRoutine {

    private static final int CHECK_GAP_TICKS = 10;
    private static final int SERVE_GAP_TICKS = 6;
    /** How long the pot may heat without boiling before it is given up on. */
    private static final int BOIL_BUDGET_TICKS = 60;

    /**
     * Steps run in this order, with SIMMER and SERVE repeating themselves. RELID is last, and
     * reaching it is what stops the ingredients counting as left behind.
     */
    private enum Step { LIGHT, UNLID, BASE, ADD, LID, SIMMER, OPEN, SERVE, RELID }
    private Step step = Step.LIGHT;

    /** Whether the lid it holds is one it took off rather than one it made. */
    private boolean lidIsPlayers;
    /** The lid while it is not on the pot. */
    private ItemStack keptLid = ItemStack.EMPTY;
    /**
     * Counts only checks made while the pot has heat, 10 ticks each. Seven such checks without a
     * boil reach 70, which is over 60 and fails.
     */
    private int simmered;
    /**
     * Once status 2 has been seen, any later status other than 2 or 3 fails at once instead of
     * waiting.
     */
    private boolean boiling;

    StockpotRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** Once the ingredients are in, a stop before relidding would leave them there. */
    @Override
    boolean foodLeftBehind() {
        return ingredientsIn() && step != Step.RELID;
    }

    /**
     * Puts a kept lid back on the pot, or into the bag if there is no pot,
     * it already has a lid, or the lid will not go on.
     */
    @Override
    void abandon(@Nullable BlockEntity pot, Level level) {
        super.abandon(pot, level);
        if (keptLid.isEmpty()) {
            return;
        }
        // If a lid is already on the pot, the kept one has nowhere to go, so it goes to the bag.
        if (pot == null || CookeryCompat.stockpotHasLid(pot)
                || !CookeryCompat.stockpotLid(pot, level, mob, keptLid)) {
            goal.returnToBag(keptLid);
        }
        // Cleared on every path, so a second abandon cannot place or bag the same lid again.
        keptLid = ItemStack.EMPTY;
    }

    @Override
    void step(BlockEntity pot, Level level) {
        switch (step) {
            case LIGHT -> {
                if (ensureFire(CookeryCompat.stockpotHasHeat(pot, level), level)) {
                    step = Step.UNLID;
                }
            }
            case UNLID -> {
                if (CookeryCompat.stockpotHasLid(pot)) {
                    if (!liftLid(pot, level)) {
                        return;
                    }
                    // Marks the lid as the pot's own, so LID puts this same stack back instead of
                    // a new one.
                    lidIsPlayers = true;
                }
                step = Step.BASE;
            }
            case BASE -> {
                goal.hold(ItemStack.EMPTY);
                if (!CookeryCompat.stockpotAddBase(pot, level, mob, dish.liquid().copy())) {
                    fail("the stockpot would not take the soup base");
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.ADD;
            }
            case ADD -> {
                if (addNextIngredient(unit -> CookeryCompat.stockpotAdd(pot, level, mob, unit))) {
                    step = Step.LID;
                }
            }
            case LID -> {
                // Without a lid of its own, the pot gets a fresh one from newLid. That lid is not
                // kept when lifted at OPEN, so RELID has nothing to put back.
                ItemStack lid = lidIsPlayers ? keptLid : CookeryCompat.newLid();
                if (!CookeryCompat.stockpotLid(pot, level, mob, lid)) {
                    fail("the lid would not go on the stockpot");
                    return;
                }
                // The lid is on the pot now. Clearing it stops abandon or RELID from placing it a
                // second time.
                keptLid = ItemStack.EMPTY;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.SIMMER;
            }
            case SIMMER -> simmer(pot, level);
            case OPEN -> {
                if (!liftLid(pot, level)) {
                    return;
                }
                step = Step.SERVE;
            }
            case SERVE -> serveOne(pot, level);
            case RELID -> {
                if (!keptLid.isEmpty()) {
                    if (CookeryCompat.stockpotLid(pot, level, mob, keptLid)) {
                        mob.swing(InteractionHand.MAIN_HAND);
                    } else {
                        goal.returnToBag(keptLid);
                    }
                    keptLid = ItemStack.EMPTY;
                }
                finish();
            }
        }
    }

    /** Take the lid off the pot; it comes back in the agent's hand. */
    private boolean liftLid(BlockEntity pot, Level level) {
        goal.hold(ItemStack.EMPTY);
        if (!CookeryCompat.stockpotLid(pot, level, mob, ItemStack.EMPTY)) {
            fail("the lid would not come off the stockpot");
            return false;
        }
        ItemStack lid = takeFromHand();
        // At OPEN the lifted lid is stored only if it came off the pot at UNLID. Otherwise the
        // stack taken from the hand is not kept.
        if (lidIsPlayers || step == Step.UNLID) {
            keptLid = lid;
        }
        mob.swing(InteractionHand.MAIN_HAND);
        wait = CHECK_GAP_TICKS;
        return true;
    }

    private void simmer(BlockEntity pot, Level level) {
        int status = CookeryCompat.stockpotStatus(pot);
        // 3: cooked, 2: boiling
        if (status == 3) {
            step = Step.OPEN;
            wait = 5;
            return;
        }
        // Without heat the count does not grow, so waiting for fire does not use up the boil
        // budget.
        if (!ensureFire(CookeryCompat.stockpotHasHeat(pot, level), level)) {
            return;
        }
        simmered += CHECK_GAP_TICKS;
        if (status == 2) {
            boiling = true;
        } else if (boiling) {
            // It boiled and then stopped before it was done.
            fail("the stockpot stopped cooking");
            return;
        } else if (simmered > BOIL_BUDGET_TICKS) {
            fail("the stockpot never came to a boil");
            return;
        }
        wait = CHECK_GAP_TICKS;
    }

    private void serveOne(BlockEntity pot, Level level) {
        // Serving ends when the pot is no longer cooked or has no servings left. Either way the
        // lid goes back on.
        if (CookeryCompat.stockpotStatus(pot) != 3
                || CookeryCompat.stockpotServingsLeft(pot) <= 0) {
            step = Step.RELID;
            return;
        }
        ItemStack out = CookeryCompat.stockpotResult(pot);
        // Only the dish's own result is taken out with the dish's carrier, the first listed
        // option. Any other output, or a dish with no carrier, uses a bowl.
        ItemStack carrier = ItemStack.isSameItem(out, dish.result()) && dish.carrier().getItems().length > 0
                ? dish.carrier().getItems()[0].copyWithCount(1) : new ItemStack(Items.BOWL);
        goal.hold(ItemStack.EMPTY);
        if (!CookeryCompat.stockpotTakeOut(pot, level, mob, carrier)) {
            // A refusal fails only when nothing has been served yet. After at least one serving it
            // just ends serving.
            if (served.isEmpty()) {
                fail("the food would not come out of the stockpot");
            } else {
                step = Step.RELID;
            }
            return;
        }
        ItemStack serving = takeFromHand();
        if (!serving.isEmpty()) {
            served.add(serving);
        }
        mob.swing(InteractionHand.MAIN_HAND);
        // Stays in SERVE, so each call takes out one serving until the pot is empty or refuses.
        wait = SERVE_GAP_TICKS;
    }
}
