/*
 * Puts blueprint place entries into building order. isAttachment flags a block state as hanging on
 * a neighbour, either through a fixed block set or through several block tags. sort copies the
 * input list and orders the copy by height, then by that attachment flag, then by x and z. The
 * built-in blueprints pass their entry lists through sort before wrapping them in BlueprintData.
 */
package com.zallabex.building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Orders blueprint entries into build sequence: ascending floor level, with
 * attachments (torches, doors, carpets, beds...) after the other blocks of
 * their level, then by x and by z.
 */
public final class BuildPlanner {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private BuildPlanner() {
	}

	/** Blocks that hang on a neighbour instead of supporting one. */
	private static final Set<Block> ATTACHMENT_BLOCKS = Set.of(
			Blocks.TORCH, Blocks.WALL_TORCH,
			Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH,
			Blocks.REDSTONE_TORCH, Blocks.REDSTONE_WALL_TORCH,
			Blocks.LEVER,
			Blocks.STONE_BUTTON, Blocks.OAK_BUTTON, Blocks.SPRUCE_BUTTON,
			Blocks.BIRCH_BUTTON, Blocks.JUNGLE_BUTTON, Blocks.ACACIA_BUTTON,
			Blocks.DARK_OAK_BUTTON, Blocks.MANGROVE_BUTTON, Blocks.CHERRY_BUTTON,
			Blocks.BAMBOO_BUTTON, Blocks.CRIMSON_BUTTON, Blocks.WARPED_BUTTON,
			Blocks.STONE_PRESSURE_PLATE, Blocks.OAK_PRESSURE_PLATE,
			Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE,
			Blocks.LADDER, Blocks.VINE, Blocks.TRIPWIRE_HOOK, Blocks.FLOWER_POT,
			Blocks.LANTERN, Blocks.SOUL_LANTERN,
			Blocks.CHAIN,
			Blocks.REDSTONE_WIRE, Blocks.REPEATER, Blocks.COMPARATOR,
			Blocks.RAIL, Blocks.POWERED_RAIL,
			Blocks.DETECTOR_RAIL, Blocks.ACTIVATOR_RAIL,
			Blocks.WHITE_CARPET, Blocks.ORANGE_CARPET, Blocks.MAGENTA_CARPET,
			Blocks.LIGHT_BLUE_CARPET, Blocks.YELLOW_CARPET, Blocks.LIME_CARPET,
			Blocks.PINK_CARPET, Blocks.GRAY_CARPET, Blocks.LIGHT_GRAY_CARPET,
			Blocks.CYAN_CARPET, Blocks.PURPLE_CARPET, Blocks.BLUE_CARPET,
			Blocks.BROWN_CARPET, Blocks.GREEN_CARPET, Blocks.RED_CARPET,
			Blocks.BLACK_CARPET, Blocks.MOSS_CARPET
	);

	/**
	 * The result is true as soon as the block is in ATTACHMENT_BLOCKS or has any of the listed
	 * tags, so the order of the checks does not matter. For example, the cabin's cherry door is
	 * caught by the DOORS tag.
	 */
	public static boolean isAttachment(BlockState state) {
		Block block = state.getBlock();
		if (ATTACHMENT_BLOCKS.contains(block)) return true;
		if (state.is(BlockTags.DOORS)) return true;
		if (state.is(BlockTags.BEDS)) return true;
		if (state.is(BlockTags.SIGNS)) return true;
		if (state.is(BlockTags.BANNERS)) return true;
		if (state.is(BlockTags.FLOWERS)) return true;
		if (state.is(BlockTags.FLOWER_POTS)) return true;
		if (state.is(BlockTags.CANDLES)) return true;
		if (state.is(BlockTags.CANDLE_CAKES)) return true;
		return false;
	}

	/** Returns a new list in construction order; the input is left untouched. */
	public static List<BlueprintData.PlaceEntry> sort(List<BlueprintData.PlaceEntry> raw) {
		// Copying keeps the caller's list unchanged.
		List<BlueprintData.PlaceEntry> sorted = new ArrayList<>(raw);
		// Sorting on keys (y, flag, x, z) puts cabin planks at y=2, key (2,0,…), before the door's
		// lower half (2,1,4,0). The door in turn comes after the torch (2,1,1,1) because the torch
		// has the smaller x. List.sort is stable, so entries with fully equal keys keep their
		// input order.
		sorted.sort(Comparator
				.comparingInt((BlueprintData.PlaceEntry e) -> e.relativePos().getY())
				.thenComparingInt(e -> isAttachment(e.state()) ? 1 : 0)
				.thenComparingInt(e -> e.relativePos().getX())
				.thenComparingInt(e -> e.relativePos().getZ()));
		return sorted;
	}
}
