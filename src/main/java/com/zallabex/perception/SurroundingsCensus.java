package com.zallabex.perception;

import com.zallabex.ai.actions.BlockKeywordMatcher;
import com.zallabex.ai.actions.BlockReach;
import com.zallabex.ai.actions.BlockSight;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * One-pass block census around a point — "what kinds of things are nearby right now, and roughly
 * how many of each?" Gives ambient texture ("some trees, few coal") without another tool call.
 *
 * <p>Walks a cube of ±{@link #FOG_RADIUS} blocks per axis around the given center, keeping only
 * blocks whose id maps to a {@link BlockKeywordMatcher} category. Other blocks are dropped.
 *
 * <p>Visibility gate: only candidates that are not deeply submerged and are exposed according to
 * {@link BlockSight#exposed} are counted.
 */
public final class SurroundingsCensus {

    /** Cube half-width in blocks — census samples within ±{@code FOG_RADIUS} of the center per axis. */
    private static final int FOG_RADIUS = 25;

    /** Bucket breakpoints: counts {@code <= FEW_MAX} = "few", {@code <= SOME_MAX} = "some",
     *  otherwise "many." */
    private static final int FEW_MAX = 5;
    private static final int SOME_MAX = 50;

    private SurroundingsCensus() {}

    /**
     * @param level  world to scan
     * @param center center of the scanned cube
     * @return a category → bucket map with entries like {@code {"trees":"some","coal":"few"}}.
     *         Empty when nothing interesting was found; never null.
     */
    public static java.util.Map<String, String> capture(ServerLevel level, BlockPos center) {
        var counts = new HashMap<String, Integer>();
        var cursor = new BlockPos.MutableBlockPos();

        // getChunkNow only returns already-loaded chunks and never triggers loading.
        ChunkSource src = level.getChunkSource();
        int cx0 = center.getX(), cy0 = center.getY(), cz0 = center.getZ();
        // The lambda has its own probe because exposed() calls it while cursor still holds the
        // cell being counted. Sharing cursor would move the loop's position.
        var probe = new BlockPos.MutableBlockPos();
        // Solidity = isSolidRender. Cells in unloaded chunks read as solid.
        BlockSight.Cells cells = (bx, by, bz) -> {
            // The arithmetic shift floors negative coordinates into the right chunk. Example: -1
            // >> 4 = -1, and -17 >> 4 = -2.
            LevelChunk chunk = src.getChunkNow(bx >> 4, bz >> 4);
            // Cells in unloaded chunks read as solid, so a block at the edge of the loaded area is
            // treated as hidden on that side rather than exposed.
            if (chunk == null) return true;
            probe.set(bx, by, bz);
            return chunk.getBlockState(probe).isSolidRender(level, probe);
        };

        // The scan covers 51 × 51 × 51 = 132,651 cells per call, each with its own chunk lookup.
        for (int dx = -FOG_RADIUS; dx <= FOG_RADIUS; dx++) {
            // dy is not clamped to the level's height range.
            for (int dy = -FOG_RADIUS; dy <= FOG_RADIUS; dy++) {
                for (int dz = -FOG_RADIUS; dz <= FOG_RADIUS; dz++) {
                    cursor.set(cx0 + dx, cy0 + dy, cz0 + dz);
                    // If the chunk isn't loaded, skip the cell — census is an ambient signal,
                    // not a correctness-critical query.
                    int chunkX = cursor.getX() >> 4;
                    int chunkZ = cursor.getZ() >> 4;
                    LevelChunk chunk = src.getChunkNow(chunkX, chunkZ);
                    if (chunk == null) continue;
                    BlockState state = chunk.getBlockState(cursor);
                    if (state.isAir()) continue;
                    // Skip bedrock+ indestructible — census is looking for resources,
                    // not terrain floor.
                    if (state.getDestroySpeed(level, cursor) < 0.0f) continue;
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    // The category lookup runs before the underwater and sight gates, so blocks
                    // with no category never pay for those checks.
                    String category = BlockKeywordMatcher.reverseCategory(id);
                    if (category == null) continue;
                    // Underwater gate — deeply submerged blocks aren't counted.
                    if (BlockReach.isDeepSubmerged(level, cursor)) continue;
                    // Line-of-sight gate — only count blocks that are exposed.
                    if (!BlockSight.exposed(cells, cursor.getX(), cursor.getY(), cursor.getZ())) continue;
                    // Only categories that were counted get an entry, so an empty result means
                    // nothing passed every gate.
                    counts.merge(category, 1, Integer::sum);
                }
            }
        }
        var out = new HashMap<String, String>();
        for (var entry : counts.entrySet()) {
            int n = entry.getValue();
            // Example: 5 gives "few", 6 and 50 give "some", and 51 gives "many".
            String bucket = n <= FEW_MAX ? "few" : n <= SOME_MAX ? "some" : "many";
            out.put(entry.getKey(), bucket);
        }
        return out;
    }
}
