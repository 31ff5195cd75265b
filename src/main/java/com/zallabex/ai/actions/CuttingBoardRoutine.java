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
 * Cuts food on a Farmer's Delight cutting board: the first ingredient is lifted from her bag and laid
 * on the board, then cut with a knife one swing at a time, the pieces collected as they drop.
 */
final class CuttingBoardRoutine extends CookRoutine {
    /**
     * Steps run once in order; CUT repeats until the board or the count runs out.
     */
    private enum Step {
        LIFT,
        LAY,
        CUT
    }

    /** Ticks between swings, so the working is watchable rather than instantaneous. */
    private static final int CUT_GAP_TICKS = 6;

    private Step step = Step.LIFT;

    /**
     * One knife serves the whole routine: it is held during cutting and passed to each cut.
     */
    private final ItemStack knife = FarmersCompat.newKnife();

    /** What is in her hands between being lifted and being laid, waiting on her arm settling. */
    private ItemStack pieces = ItemStack.EMPTY;

    /** Swings left: one per item the board accepted. */
    private int cutsLeft;

    /** Whether food sits on the board. */
    private boolean onBoard;

    CuttingBoardRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    @Override
    boolean foodLeftBehind() {
        // True from laying the food until cutting ends.
        return onBoard;
    }

    @Override
    void abandon(@Nullable BlockEntity board, Level level) {
        super.abandon(board, level);
        if (!pieces.isEmpty()) {
            // Lifted but never laid: it goes back to her bag rather than vanishing.
            goal.returnToBag(pieces);
            pieces = ItemStack.EMPTY;
        }
    }

    @Override
    void step(BlockEntity board, Level level) {
        switch (step) {
            case LIFT -> {
                // Only the first listed ingredient's item is used, asking for as many as the list
                // is long.
                pieces = goal.takeSameFromBag(dish.ingredients().get(0), dish.ingredients().size());
                if (pieces.isEmpty()) {
                    fail("the food you counted on was no longer in your bag");
                    return;
                }
                goal.hold(pieces.copy());
                wait = 5;
                step = Step.LAY;
            }
            case LAY -> {
                // Lower the held copy before the stack goes on the board.
                goal.hold(ItemStack.EMPTY);
                // Read the name before the stack is handed over.
                String name = pieces.getHoverName().getString();
                int handed = pieces.getCount();
                // Count what the board actually took, not what was handed over.
                ItemStack rest = FarmersCompat.boardAdd(board, pieces);
                // For example, 4 handed over with 3 returned gives 1 cut.
                cutsLeft = handed - rest.getCount();
                pieces = ItemStack.EMPTY;
                // Whatever the board turned away goes back to her bag.
                goal.returnToBag(rest);
                if (cutsLeft <= 0) {
                    fail("the cutting board would not take the " + name);
                    return;
                }
                onBoard = true;
                goal.hold(knife);
                wait = 5;
                step = Step.CUT;
            }
            case CUT -> {
                // Cut until the board is empty or the count runs out.
                if (cutsLeft <= 0 || FarmersCompat.boardIsEmpty(board)) {
                    onBoard = false;
                    if (served.isEmpty()) {
                        fail("nothing came off the cutting board");
                    } else {
                        finish();
                    }
                    return;
                }
                if (!FarmersCompat.boardCut(board, knife)) {
                    // The board refused the cut: take the food back off it.
                    goal.returnToBag(FarmersCompat.boardRemove(board));
                    onBoard = false;
                    // A refusal after earlier cuts still finishes with what was served.
                    if (served.isEmpty()) {
                        fail("the knife would not cut it");
                    } else {
                        finish();
                    }
                    return;
                }
                cutsLeft--;
                // Collect the pieces that dropped around the board.
                served.addAll(goal.collectDrops(new AABB(pos).inflate(0.75), stack -> true));
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CUT_GAP_TICKS;
            }
            default -> {
            }
        }
    }
}
