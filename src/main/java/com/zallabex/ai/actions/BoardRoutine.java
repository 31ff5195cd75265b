package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Lift → lay → cut → tip → collect for every ingredient. A piece the board won't
    take, or that the knife won't cut within {@link #MAX_CUTS} tries, fails the job. */
final class BoardRoutine extends CookRoutine {

    /**
     * Pause between knife blows, in ticks.
     */
    private static final int CUT_GAP_TICKS = 6;
    /** Knife blows allowed per piece before giving up. */
    private static final int MAX_CUTS = 40;

    private enum Step { LIFT, LAY, CUT, TIP }

    private Step step = Step.LIFT;
    /**
     * One knife stack is reused for every cut of this job.
     */
    private final ItemStack knife = CookeryCompat.newKnife();
    /** The ingredient taken from the bag and not yet laid on the board, if any. */
    private ItemStack piece = ItemStack.EMPTY;
    /**
     * Index into dish.ingredients(); one ingredient goes through the board per pass.
     */
    private int piecesDone;
    private int cuts;
    /** True only between LAY and TIP: food is on the board and in no bag. */
    private boolean onBoard;

    BoardRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    @Override
    boolean foodLeftBehind() {
        return onBoard;
    }

    @Override
    void abandon(@Nullable BlockEntity board, Level level) {
        super.abandon(board, level);
        // A piece lifted from the bag but not yet laid goes back to it.
        if (!piece.isEmpty()) {
            goal.returnToBag(piece);
            piece = ItemStack.EMPTY;
        }
    }

    @Override
    void step(BlockEntity be, Level level) {
        switch (step) {
            case LIFT -> {
                if (piecesDone >= dish.ingredients().size()) {
                    finish();
                    return;
                }
                Ingredient want = dish.ingredients().get(piecesDone);
                piece = goal.takeFromBag(want);
                if (piece.isEmpty()) {
                    // Ingredient missing: fail unless something was already served.
                    if (served.isEmpty()) {
                        fail("the food you counted on was no longer in your bag");
                    } else {
                        finish();
                    }
                    return;
                }
                // The hand shows a copy; piece itself is what boardPut consumes.
                goal.hold(piece.copy());
                wait = 5;
                step = Step.LAY;
            }
            case LAY -> {
                goal.hold(ItemStack.EMPTY);
                // The name is read first because boardPut may shrink piece to empty.
                String name = piece.getHoverName().getString();
                if (!CookeryCompat.boardPut(be, level, mob, piece)) {
                    if (!piece.isEmpty()) goal.returnToBag(piece);
                    piece = ItemStack.EMPTY;
                    fail("the chopping board would not take the " + name);
                    return;
                }
                // Return whatever the board didn't take.
                if (!piece.isEmpty()) goal.returnToBag(piece);
                piece = ItemStack.EMPTY;
                onBoard = true;
                cuts = 0;
                goal.hold(knife);
                wait = 5;
                step = Step.CUT;
            }
            case CUT -> {
                // Once the food is cut through, the next step's single boardCut knocks the pieces
                // off.
                if (CookeryCompat.boardCutThrough(be)) {
                    step = Step.TIP;
                    return;
                }
                // This allows MAX_CUTS blows; the attempt after that fails the job.
                if (++cuts > MAX_CUTS || !CookeryCompat.boardCut(be, level, mob, knife)) {
                    fail("the knife would not cut it");
                    return;
                }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = CUT_GAP_TICKS;
            }
            case TIP -> {
                if (!CookeryCompat.boardCut(be, level, mob, knife)) {
                    fail("the cuts would not come off the chopping board");
                    return;
                }
                // Cleared before collecting: after the tip, no food remains on the board.
                onBoard = false;
                // Collect the cut pieces dropped around the board.
                served.addAll(goal.collectDrops(new AABB(pos).inflate(0.75), __ -> true));
                mob.swing(InteractionHand.MAIN_HAND);
                piecesDone++;
                wait = 5;
                step = Step.LIFT;
            }
        }
    }

}
