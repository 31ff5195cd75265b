package com.zallabex.building;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The blueprints that ship with the mod.
 *
 * <p>Every door carries its {@code half} (upper <i>and</i> lower).
 */
public final class BuiltInBlueprints {

	private BuiltInBlueprints() {
	}

	/** @return the built-in blueprints */
	static List<BlueprintData> all() {
		// Each blueprint is built afresh on every call, and each comes back with its entries
		// already sorted.
		return List.of(smallCabin(), watchTower(), gardenGazebo());
	}

	// ------------------------------------------------------------------
	// Small cabin: 9 wide, 7 deep, 5 tall - cobble floor, cherry walls with
	// log corners, glass windows, cherry door, cherry-slab roof, torches
	// ------------------------------------------------------------------

	private static BlueprintData smallCabin() {
		List<BlueprintData.PlaceEntry> entries = new ArrayList<>();
		final int W = 9, D = 7, WALL_H = 4;
		BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
		BlockState oak = Blocks.CHERRY_PLANKS.defaultBlockState();
		BlockState log = Blocks.CHERRY_LOG.defaultBlockState();
		BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
		BlockState oakSlab = Blocks.CHERRY_SLAB.defaultBlockState();
		BlockState torch = Blocks.TORCH.defaultBlockState();

		// cobblestone floor
		for (int x = 0; x < W; x++) {
			// The floor fills the full 9×7 footprint at y=0, 63 entries.
			for (int z = 0; z < D; z++) {
				entries.add(entry(x, 0, z, cobble));
			}
		}
		// walls, rings rising
		for (int y = 1; y < WALL_H; y++) {
			// Rings run from y=1 to 3: logs on the four corners, planks or glass on the other edge
			// cells. Interior cells get planks only at y=1, so the room is open above that.
			for (int x = 0; x < W; x++) {
				for (int z = 0; z < D; z++) {
					boolean isEdgeX = x == 0 || x == W - 1;
					boolean isEdgeZ = z == 0 || z == D - 1;
					boolean isCorner = isEdgeX && isEdgeZ;
					if (isCorner) {
						entries.add(entry(x, y, z, log));
					} else if (isEdgeX || isEdgeZ) {
						if (y == 3 && !isCorner) {
							// glass in the middle of each wall
							boolean isWindowPos = false;
							// The front and back walls get three panes at x=3..5; the side walls
							// get one pane at z=3.
							if (isEdgeZ && !isEdgeX) {
								isWindowPos = x == W / 2 - 1 || x == W / 2 || x == W / 2 + 1;
							} else if (isEdgeX && !isEdgeZ) {
								isWindowPos = z == D / 2;
							}
							entries.add(entry(x, y, z, isWindowPos ? glass : oak));
						} else {
							entries.add(entry(x, y, z, oak));
						}
					} else if (y == 1) {
						// interior floor
						entries.add(entry(x, y, z, oak));
					}
				}
			}
		}
		// door in the middle of the front wall, replacing the wall blocks there
		int doorX = W / 2;
		// doorX = 4. The door halves at y=2 and y=3 stand on the plank ring at y=1.
		BlockState doorBottom = Blocks.CHERRY_DOOR.defaultBlockState()
				.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
		BlockState doorTop = Blocks.CHERRY_DOOR.defaultBlockState()
				.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
		// This removes the wall and window entries at the door cells so no position holds two
		// entries.
		entries.removeIf(e -> e.relativePos().getX() == doorX && e.relativePos().getZ() == 0
				&& (e.relativePos().getY() == 2 || e.relativePos().getY() == 3));
		entries.add(entry(doorX, 2, 0, doorBottom));
		entries.add(entry(doorX, 3, 0, doorTop));
		// slab roof over the whole footprint
		for (int x = 0; x < W; x++) {
			// The roof sits at y=WALL_H=4, which is why the height in the size is 5.
			for (int z = 0; z < D; z++) {
				entries.add(entry(x, WALL_H, z, oakSlab));
			}
		}
		// two torches inside
		entries.add(entry(1, 2, 1, torch));
		entries.add(entry(W - 2, 2, 1, torch));

		// Sorting puts the door halves and torches after the walls of their level.
		List<BlueprintData.PlaceEntry> sorted = BuildPlanner.sort(entries);
		return new BlueprintData("small_cabin", "Small Cabin",
				new Vec3i(W, WALL_H + 1, D), sorted, 2, 1);
	}

	// ------------------------------------------------------------------
	// Watch tower: 5\u00d75 base, platform at height 8, ladder inside,
	// fence parapet
	// ------------------------------------------------------------------

	private static BlueprintData watchTower() {
		List<BlueprintData.PlaceEntry> entries = new ArrayList<>();
		// The shell runs from y=0 to 7, the platform sits at y=H=8 and the parapet at y=9, so the
		// size height is H + 2 = 10.
		final int S = 5, H = 8;
		BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();
		BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
		BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
		BlockState ladder = Blocks.LADDER.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
		BlockState fence = Blocks.SPRUCE_FENCE.defaultBlockState();

		// shell: plinth at 0, log corners, stone panels, open core
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < S; x++) {
				for (int z = 0; z < S; z++) {
					boolean isEdgeX = x == 0 || x == S - 1;
					boolean isEdgeZ = z == 0 || z == S - 1;
					boolean isCorner = isEdgeX && isEdgeZ;
					if (y == 0) {
						entries.add(entry(x, y, z, stone));
					} else if (isCorner) {
						entries.add(entry(x, y, z, log));
					} else if (isEdgeX || isEdgeZ) {
						entries.add(entry(x, y, z, stone));
					} else if (y == 1) {
						// inner floor over the plinth
						entries.add(entry(x, y, z, planks));
					}
				}
			}
		}
		// ladder up to the platform hatch
		for (int y = 2; y <= H; y++) {
			// The ladder column stands at x=2, z=3, from y=2 up into the hatch cell at y=8.
			entries.add(entry(S / 2, y, S - 2, ladder));
		}
		// platform over the whole footprint except the hatch
		for (int x = 0; x < S; x++) {
			for (int z = 0; z < S; z++) {
				// The hatch cell is skipped so the ladder entry at y=8 is the only one there.
				if (x == S / 2 && z == S - 2) continue;
				entries.add(entry(x, H, z, planks));
			}
		}
		// parapet
		for (int x = 0; x < S; x++) {
			for (int z = 0; z < S; z++) {
				boolean isEdge = x == 0 || x == S - 1 || z == 0 || z == S - 1;
				if (isEdge) {
					entries.add(entry(x, H + 1, z, fence));
				}
			}
		}
		// keep the doorway clear through the stone panel at the entrance
		entries.removeIf(e -> e.relativePos().getX() == S / 2 && e.relativePos().getZ() == 0
				&& (e.relativePos().getY() == 2 || e.relativePos().getY() == 3));

		// The removal above clears the stone panels at (2, 2..3, 0) and keeps the one at y=1.
		// Sorting then places each ladder entry after the stone of its level.
		List<BlueprintData.PlaceEntry> sorted = BuildPlanner.sort(entries);
		return new BlueprintData("watch_tower", "Watch Tower",
				new Vec3i(S, H + 2, S), sorted, 2, 1);
	}

	// ------------------------------------------------------------------
	// Garden gazebo: 7\u00d77 open shelter - smooth-stone plinth, fence
	// corner posts, slab roof, lantern under the centre
	// ------------------------------------------------------------------

	private static BlueprintData gardenGazebo() {
		List<BlueprintData.PlaceEntry> entries = new ArrayList<>();
		final int S = 7, H = 3;
		BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
		BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
		BlockState slab = Blocks.OAK_SLAB.defaultBlockState();
		BlockState lantern = Blocks.LANTERN.defaultBlockState()
				.setValue(BlockStateProperties.HANGING, true);

		for (int x = 0; x < S; x++) {
			for (int z = 0; z < S; z++) {
				entries.add(entry(x, 0, z, stone));
			}
		}
		// corner posts
		int[][] corners = {{0, 0}, {S - 1, 0}, {0, S - 1}, {S - 1, S - 1}};
		for (int[] c : corners) {
			// Fence posts go at y=1..3 on the four corners, directly under the roof at y=4.
			for (int y = 1; y <= H; y++) {
				entries.add(entry(c[0], y, c[1], fence));
			}
		}
		// slab roof
		for (int x = 0; x < S; x++) {
			for (int z = 0; z < S; z++) {
				entries.add(entry(x, H + 1, z, slab));
			}
		}
		// The lantern is at (3,3,3), one block below the roof's centre slab. As an attachment it
		// sorts after the posts at y=3.
		entries.add(entry(S / 2, H, S / 2, lantern));

		List<BlueprintData.PlaceEntry> sorted = BuildPlanner.sort(entries);
		return new BlueprintData("garden_gazebo", "Garden Gazebo",
				new Vec3i(S, H + 2, S), sorted, 2, 0);
	}

	private static BlueprintData.PlaceEntry entry(int x, int y, int z, BlockState state) {
		// The third component is null for every built-in entry.
		return new BlueprintData.PlaceEntry(new BlockPos(x, y, z), state, null);
	}
}
