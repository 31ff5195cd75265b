package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.FarmersCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Frying an ingredient in a skillet: light the fire, lay the food in the pan,
 * and wait for the result to drop out of it.
 */
final class SkilletRoutine extends CookRoutine {

    /** Leeway over the expected cook time before she gives up on a pan. */
    private static final int OVERTIME_TICKS = 100;

    /**
     * The steps run in this order: LIGHT first, so the pan is hot before any food is taken from
     * the bag.
     */
    private enum Step { LIGHT, LIFT, LAY, FRY }

    private Step step = Step.LIGHT;
    /** Everything pulled from the bag for this serving. */
    private ItemStack pieces = ItemStack.EMPTY;
    /** How many of {@link #pieces} actually went into the pan. */
    private int laid;
    private long fryStart;

    SkilletRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** True once she has laid food in the pan. */
    @Override
    boolean foodLeftBehind() {
        return laid > 0;
    }

    @Override
    void abandon(@Nullable BlockEntity skillet, Level level) {
        super.abandon(skillet, level);
        if (!pieces.isEmpty()) {
            goal.returnToBag(pieces);
            pieces = ItemStack.EMPTY;
        }
    }

    @Override
    void step(BlockEntity skillet, Level level) {
        switch (step) {
            case LIGHT -> {
                // She refuses a pan that already holds food, so her fried result is never mixed
                // with someone else's.
                if (FarmersCompat.skilletHasFood(skillet)) {
                    fail("the skillet already has something in it");
                    return;
                }
                if (ensureFire(FarmersCompat.skilletHeated(skillet), level)) step = Step.LIFT;
            }

            case LIFT -> {
                // Whatever the skillet does not take goes back to the bag
                // once it is laid.
                pieces = goal.takeSameFromBag(dish.ingredients().get(0), dish.ingredients().size());
                if (pieces.isEmpty()) {
                    fail("the food you counted on was no longer in your bag");
                    return;
                }
                // She holds a copy, so the stack in her hand stays apart from pieces, which goes
                // into the pan on the next step.
                goal.hold(pieces.copy());
                wait = 5;
                step = Step.LAY;
            }

            case LAY -> {
                goal.hold(ItemStack.EMPTY);
                String name = pieces.getHoverName().getString();
                int count = pieces.getCount();
                ItemStack rest = FarmersCompat.skilletAdd(skillet, pieces);
                // Only what the skillet kept counts as laid. For example, with 4 pieces and 1
                // handed back, laid is 3.
                laid = count - rest.getCount();
                pieces = ItemStack.EMPTY;
                goal.returnToBag(rest);

                if (laid <= 0) {
                    fail("the skillet would not take the " + name);
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                // Catches only items matching the dish result, within half a block around the pan,
                // into served.
                DropCatch.open(mob, level, new AABB(pos).inflate(0.5),
                        stack -> ItemStack.isSameItem(stack, dish.result()), served);
                fryStart = level.getGameTime();
                step = Step.FRY;
            }

            case FRY -> fry(skillet, level);

            default -> { }
        }

        // On any failure this tick after food was laid, pull it back out of the pan into the bag.
        // LIGHT fails with laid still 0, so nothing is removed then.
        if (failure() != null && laid > 0) goal.returnToBag(FarmersCompat.skilletRemove(skillet));
    }

    private void fry(BlockEntity skillet, Level level) {
        // An empty pan means the fry is over. served shows whether the result was caught.
        if (!FarmersCompat.skilletHasFood(skillet)) {
            if (served.isEmpty()) fail("nothing came out of the skillet");
            else finish();
            return;
        }

        // While the fire is out she only relights it. The overtime check waits, but the clock from
        // fryStart keeps running.
        if (!ensureFire(FarmersCompat.skilletHeated(skillet), level)) return;

        // The allowance grows with the pieces laid and is computed in long. For example, a time of
        // 200 with 3 laid gives 200*3+100 = 700 ticks.
        if (level.getGameTime() - fryStart > (long) dish.time() * laid + OVERTIME_TICKS) {
            goal.returnToBag(FarmersCompat.skilletRemove(skillet));
            if (served.isEmpty()) fail("the skillet never fried it");
            else finish();
        }
    }
}
