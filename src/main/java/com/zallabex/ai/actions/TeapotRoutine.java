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
 * Brews a pot of tea: the teapot needs heat under it, takes the water and
 * then the leaves, and once brewed is taken off whole and handed over.
 */
final class TeapotRoutine extends CookRoutine {

    private static final int CHECK_GAP_TICKS = 10;
    /** Base brewing time allowed on top of the recipe's own. */
    private static final int STEEP_TICKS = 200;
    /** The slack on top of the recipe's own time before the pot is given up on. */
    private static final int SLACK_TICKS = 200;

    /**
     * Steps run in this order. BREW repeats until the tea is brewed or the budget runs out.
     */
    private enum Step { LIGHT, FILL, ADD, BREW, TAKE }
    private Step step = Step.LIGHT;

    /**
     * Set only once every ingredient is in. Cleared as soon as the teapot is taken.
     */
    private boolean teaIn;
    private int brewed;

    TeapotRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** Once the leaves are in, they stay in the teapot until it is taken. */
    @Override
    boolean foodLeftBehind() {
        return teaIn;
    }

    /** The whole teapot is handed over rather than a single cup. */
    @Override
    @Nullable
    String doneFact(ItemStack first) {
        // The text always names the dish's result and ignores the stack passed in.
        return "You brewed a pot of " + dish.result().getHoverName().getString()
                + " and handed her the teapot, a dozen cups in it. It is in her inventory now.";
    }

    @Override
    void step(BlockEntity teapot, Level level) {
        switch (step) {
            case LIGHT -> {
                if (ensureFire(CookeryCompat.teapotHasHeat(teapot, level), level)) {
                    step = Step.FILL;
                }
            }
            case FILL -> {
                goal.hold(ItemStack.EMPTY);
                // Passes a copy, so the dish's stored liquid stack is not the one handed over.
                if (!CookeryCompat.teapotAddFluid(teapot, level, mob, dish.liquid().copy())) {
                    fail("the teapot would not take the water");
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CHECK_GAP_TICKS;
                step = Step.ADD;
            }
            case ADD -> {
                if (addNextIngredient(unit -> CookeryCompat.teapotAdd(teapot, level, mob, unit))) {
                    teaIn = true;
                    wait = CHECK_GAP_TICKS;
                    step = Step.BREW;
                }
            }
            case BREW -> {
                int status = CookeryCompat.teapotStatus(teapot);
                // 2: brewed
                if (status == 2) {
                    step = Step.TAKE;
                    wait = 5;
                    return;
                }
                if (!ensureFire(CookeryCompat.teapotHasHeat(teapot, level), level)) {
                    return;
                }
                // Only checks made with heat under the pot count toward the budget.
                brewed += CHECK_GAP_TICKS;
                // For a recipe time of 100, this gives up once brewed passes 200 + 100 + 200 =
                // 500, which is the 51st heated check.
                if (brewed > STEEP_TICKS + dish.time() + SLACK_TICKS) {
                    fail("the tea never finished brewing");
                    return;
                }
                wait = CHECK_GAP_TICKS;
            }
            case TAKE -> {
                goal.hold(ItemStack.EMPTY);
                if (!CookeryCompat.teapotTake(teapot, level, mob)) {
                    fail("the teapot would not come off the stove");
                    return;
                }
                // Cleared before the hand is read: the pot has left the block, so a stop from here
                // on leaves nothing behind.
                teaIn = false;
                ItemStack pot = takeFromHand();
                if (!pot.isEmpty()) {
                    served.add(pot);
                }
                mob.swing(InteractionHand.MAIN_HAND);
                // Finishes even when the hand came back empty. In that case served stays empty.
                finish();
            }
        }
    }
}
