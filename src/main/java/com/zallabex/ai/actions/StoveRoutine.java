package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.FarmersCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Grills on a Farmer's Delight stove. The agent lights it, lays the food on
 * top and then catches the cooked items that come out above the block;
 * {@link DropCatch} turns those into an ordinary pickup.
 */
final class StoveRoutine extends CookRoutine {

    /** Slack past the expected cooking time before the stove is given up on. */
    private static final int OVERTIME_TICKS = 100;
    /** Time allowed per piece of food laid on the stove. */
    private static final int LAY_TICKS = 20;

    /**
     * LIGHT, then LAY, then GRILL. GRILL repeats until the stove is empty or the budget runs out.
     */
    private enum Step { LIGHT, LAY, GRILL }
    private Step step = Step.LIGHT;

    private long grillStart;

    StoveRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    @Override
    boolean foodLeftBehind() {
        // Food laid on the stove stays there if the routine stops at any point after laying
        // begins, grilling included.
        return ingredientsIn();
    }

    @Override
    void step(BlockEntity stove, Level level) {
        switch (step) {
            case LIGHT -> {
                if (CookeryCompat.isLit(level.getBlockState(pos))) {
                    step = Step.LAY;
                } else if (clearOf(pos)) {
                    if (ensureFire(false, level, pos)) {
                        step = Step.LAY;
                    }
                }
            }
            case LAY -> {
                if (addNextIngredient(unit -> FarmersCompat.stovePlace(stove, mob, unit))) {
                    // Catches items in the block above the stove, widened by half a block on every
                    // side, and only those matching the dish's result.
                    DropCatch.open(mob, level, new AABB(pos.above()).inflate(0.5),
                            stack -> ItemStack.isSameItem(stack, dish.result()), served);
                    grillStart = level.getGameTime();
                    step = Step.GRILL;
                }
            }
            case GRILL -> grill(stove, level);
        }
    }

    private void grill(BlockEntity stove, Level level) {
        // An empty stove marks the end of grilling. Whether anything was caught decides success.
        if (FarmersCompat.stoveIsEmpty(stove)) {
            if (served.isEmpty()) {
                fail("nothing came off the stove");
            } else {
                finish();
            }
            return;
        }
        if (!ensureFire(CookeryCompat.isLit(level.getBlockState(pos)), level, pos)) {
            return;
        }
        // Measured from grillStart in game time, unlit spells included. For example, time 600 with
        // 3 ingredients gives 600 + 60 + 100 = 760 ticks.
        long budget = dish.time() + LAY_TICKS * (long) dish.ingredients().size() + OVERTIME_TICKS;
        if (level.getGameTime() - grillStart > budget) {
            // It has taken longer than it should: take everything off the
            // stove and put it back in the bag.
            DropCatch.close(mob);
            FarmersCompat.stoveDropAll(stove);
            // Collects every item within a block of the stove, not only the result, and returns it
            // all to the bag.
            for (ItemStack stack : goal.collectDrops(new AABB(pos).inflate(1.0), stack -> true)) {
                goal.returnToBag(stack);
            }
            if (served.isEmpty()) {
                fail("the stove never grilled it");
            } else {
                finish();
            }
        }
    }
}
