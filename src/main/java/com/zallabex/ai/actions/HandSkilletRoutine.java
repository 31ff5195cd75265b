package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.FarmersCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Fry a batch on a skillet held in hand over the fire.
 *
 * <p>Each piece is taken from the bag, held in the offhand and fried for the dish's
 * {@code time} ticks. Sizzle sounds go every {@value #SIZZLE_GAP_TICKS} ticks while a piece
 * finishes.
 *
 * <p>{@link #foodLeftBehind()} is false: abandoning this returns the piece in the pan to the bag.
 */
final class HandSkilletRoutine extends CookRoutine {
	private static final int SIZZLE_GAP_TICKS = 10;

	private enum Step { LIGHT, LIFT, FRY }

	private Step step = Step.LIGHT;
	private final ItemStack pan = FarmersCompat.newSkillet();
	/** Result items served per fried piece, from the dish's yield split across its rounds. */
	private final int perPiece;

	private ItemStack piece = ItemStack.EMPTY;
	private int fried;
	private long pieceStart;

	HandSkilletRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
		super(goal, mob, dish, pos);
		// Example: a yield of 6 over 3 rounds gives 2 per piece. A yield of 1 over 3 rounds
		// divides to 0 and is raised to 1. Zero rounds is treated as 1.
		this.perPiece = Math.max(1, dish.result().getCount() / Math.max(1, dish.rounds()));
	}

	@Override
	boolean foodLeftBehind() {
		return false;
	}

	@Override
	void abandon(@Nullable BlockEntity fire, Level level) {
		super.abandon(fire, level);
		if (!piece.isEmpty()) {
			goal.returnToBag(piece);
			piece = ItemStack.EMPTY;
		}
	}

	@Override
	void step(@Nullable BlockEntity fire, Level level) {
		switch (step) {
			case LIGHT -> {
				boolean lit = CookeryCompat.isLit(level.getBlockState(pos));
				// An unlit fire whose spot is not clear waits; it is retried on a later step.
				if (!lit && !clearOf(pos)) return;
				if (ensureFire(lit, level, pos)) {
					goal.hold(pan);
					step = Step.LIFT;
				}
			}
			case LIFT -> {
				// fried indexes the next ingredient, so every ingredient fried means the batch is
				// done.
				if (fried >= dish.ingredients().size()) {
					finish();
					return;
				}
				piece = goal.takeFromBag(dish.ingredients().get(fried));
				if (piece.isEmpty()) {
					// A missing piece before anything was served is a failure. After at least one
					// piece was served, the partial batch is finished instead.
					if (served.isEmpty()) fail("the food you counted on was no longer in your bag");
					else finish();
					return;
				}
				// The offhand gets a copy, so the held display and the piece that may go back to
				// the bag are separate stacks.
				mob.setItemSlot(EquipmentSlot.OFFHAND, piece.copy());
				FarmersCompat.playSound(level, mob.blockPosition(), "block.skillet.add_food", 0.8F);
				pieceStart = level.getGameTime();
				wait = SIZZLE_GAP_TICKS;
				step = Step.FRY;
			}
			case FRY -> {
				if (!ensureFire(CookeryCompat.isLit(level.getBlockState(pos)), level, pos)) return;
				// Frying time is measured in game time from pieceStart, so the sizzle waits do not
				// add to it.
				if (level.getGameTime() - pieceStart < dish.time()) {
					FarmersCompat.playSound(level, mob.blockPosition(), "block.skillet.sizzle", 0.4F);
					wait = SIZZLE_GAP_TICKS;
					return;
				}
				served.add(dish.result().copyWithCount(perPiece));
				piece = ItemStack.EMPTY;
				mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
				mob.swing(InteractionHand.MAIN_HAND);
				fried++;
				wait = 5;
				step = Step.LIFT;
			}
		}
		// Whenever a failure is set, a piece still in the pan goes back to the bag rather than
		// being lost.
		if (failure() != null && !piece.isEmpty()) {
			goal.returnToBag(piece);
			piece = ItemStack.EMPTY;
		}
	}
}
