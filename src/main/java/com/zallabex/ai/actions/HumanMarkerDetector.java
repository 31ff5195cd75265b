package com.zallabex.ai.actions;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared "does this zone look like a human was here?" scanner. The signal
 * is proxied by looking for a handful of block types that normally exist
 * only because someone placed them: lighting, containers, workstations,
 * campfires, doors, beds and fence gates.
 */
public final class HumanMarkerDetector {

    private HumanMarkerDetector() {}

    /** Inclusive radius, in blocks. 15 gives a 31×31×31 cube search
     *  volume. */
    public static final int SCAN_RADIUS = 15;

    /** Block paths that count as "a human was here". A single hit anywhere
     *  inside the cube is enough to declare the zone valid. Matched by
     *  `ResourceLocation` path, ignoring the namespace. */
    private static final Set<String> MARKER_BLOCKS = Set.of(
            // Light sources.
            "torch", "wall_torch", "soul_torch", "soul_wall_torch",
            "lantern", "soul_lantern",
            // Storage and workstations.
            "chest", "trapped_chest", "barrel",
            "furnace", "blast_furnace", "smoker",
            "crafting_table", "anvil", "chipped_anvil", "damaged_anvil",
            "enchanting_table", "brewing_stand",
            // Campfires.
            "campfire", "soul_campfire");

    /** Path suffixes so that every colour of bed, every door and every
     *  fence gate counts without listing them all. */
    private static final String BED_MARKER_SUFFIX = "_bed";
    private static final String DOOR_MARKER_SUFFIX = "_door";
    private static final String FENCE_GATE_SUFFIX = "_fence_gate";

    /**
     * Scans a 31×31×31 cube centered on {@code pos} and returns true iff
     * at least one block matches a marker. Stops at the first hit.
     */
    public static boolean hasNearbyMarkers(Level level, BlockPos pos) {
        // One mutable position is reused for up to 31³ = 29,791 lookups instead of allocating one
        // per block.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // With no marker present, every block in the cube is read before false is returned.
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    probe.set(pos.getX() + dx,
                              pos.getY() + dy,
                              pos.getZ() + dz);
                    BlockState state = level.getBlockState(probe);
                    if (isMarker(state)) return true;
                }
            }
        }
        return false;
    }

    /** Returns true if {@code state} matches any marker. */
    public static boolean isMarker(BlockState state) {
        // Air is by far the most common block and is skipped before the registry lookup.
        if (state.isAir()) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Only the path is compared, so a block from any namespace with a matching path counts.
        String p = id.getPath();
        if (MARKER_BLOCKS.contains(p)) return true;
        // "iron_door" matches, but "oak_trapdoor" does not, since "_door" is not its suffix.
        if (p.endsWith(DOOR_MARKER_SUFFIX)) return true;
        if (p.endsWith(BED_MARKER_SUFFIX)) return true;
        if (p.endsWith(FENCE_GATE_SUFFIX)) return true;
        return false;
    }
}
