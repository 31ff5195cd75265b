package com.zallabex.presence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.jetbrains.annotations.Nullable;

public final class CompanionChunkLoader {

    private CompanionChunkLoader() {}

    /**
     * This callback is handed the tickets saved under this controller. The keys are copied first
     * so the loop never walks a map it is removing from.
     */
    public static final TicketController TICKET_CONTROLLER = new TicketController(
        ResourceLocation.fromNamespaceAndPath("zallabex", "companion_chunks"),
        (level, ticketHelper) -> {
            // Drop every entity ticket handed back from saved data; none of
            // them are kept across a restart.
            for (UUID id : List.copyOf(
                    ticketHelper.getEntityTickets().keySet())) {
                ticketHelper.removeAllTickets(id);
            }
        });

    /**
     * Radius 1 gives a 3×3 grid of 9 chunks; radius 2 would give 5×5, which is 25 chunks.
     */
    private static final int CHUNK_RADIUS = 1;

    // The centre chunk each companion currently holds a 3×3 grid for, so
    // updateChunkTickets() does nothing until she actually crosses a chunk
    // boundary. Keyed by the companion's UUID.
    private static final Map<UUID, Long> HELD = new HashMap<>();

    // The level each held grid was forced in, keyed like HELD.
    private static final Map<UUID, ServerLevel> HELD_LEVEL = new HashMap<>();

    /** Drop or move her 3×3 grid to follow her chunk. Cheap when she hasn't moved. */
    public static void updateChunkTickets(Entity entity) {
        if (entity.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) entity.level();
        // Shifting right by 4 rounds toward negative infinity: x = -1 is chunk -1 and x = 17 is
        // chunk 1.
        int cx = entity.blockPosition().getX() >> 4;
        int cz = entity.blockPosition().getZ() >> 4;
        Long held = HELD.get(entity.getUUID());
        // held is unboxed here, so this compares chunk values, not Long identity.
        if (held != null && held == ChunkPos.asLong(cx, cz)
                && HELD_LEVEL.get(entity.getUUID()) == level) return;
        moveGrid(level, entity, held, cx, cz);
    }

    /**
     * Snap her grid to the chunk containing a specific position.
     */
    public static void forceChunksAt(ServerLevel level, Entity entity, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        moveGrid(level, entity, HELD.get(entity.getUUID()), cx, cz);
    }

    /**
     * Release her 3×3 grid and forget it, so the chunk manager stops pinning
     * chunks nobody needs.
     */
    public static void releaseAll(Entity entity) {
        if (entity.level().isClientSide()) return;
        Long held = HELD.remove(entity.getUUID());
        ServerLevel heldLevel = HELD_LEVEL.remove(entity.getUUID());
        if (held == null) return;
        releaseGrid(heldLevel != null ? heldLevel : (ServerLevel) entity.level(), entity,
            ChunkPos.getX(held), ChunkPos.getZ(held));
    }

    /** Drop all bookkeeping. */
    public static void reset() {
        // Only the map is cleared; no ticket is released here.
        HELD.clear();
        HELD_LEVEL.clear();
    }

    /**
     * Release comes before acquire. A one-chunk move shares six chunks between the old and new
     * grids, and releasing after acquiring would unforce those shared chunks.
     */
    private static void moveGrid(ServerLevel level, Entity entity, @Nullable Long held,
                                 int cx, int cz) {
        if (held != null) {
            ServerLevel heldLevel = HELD_LEVEL.get(entity.getUUID());
            releaseGrid(heldLevel != null ? heldLevel : level, entity,
                ChunkPos.getX(held), ChunkPos.getZ(held));
        }
        acquireGrid(level, entity, cx, cz);
        HELD.put(entity.getUUID(), ChunkPos.asLong(cx, cz));
        HELD_LEVEL.put(entity.getUUID(), level);
    }

    private static void acquireGrid(ServerLevel level, Entity entity, int cx, int cz) {
        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                // The ticking flag is true here and in releaseGrid alike, so a release removes the
                // same tickets this adds.
                TICKET_CONTROLLER.forceChunk(level, entity, cx + dx, cz + dz, true, true);
            }
        }
    }

    private static void releaseGrid(ServerLevel level, Entity entity, int cx, int cz) {
        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                TICKET_CONTROLLER.forceChunk(level, entity, cx + dx, cz + dz, false, true);
            }
        }
    }
}
