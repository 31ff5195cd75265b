package com.zallabex.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Where each player was aiming, captured at one moment and read back later. Entries expire after
 * {@link #FRESHNESS_TICKS} so a stale aim is never returned.
 */
public final class AimSnapshot {

    /** Thirty seconds of game time. */
    private static final long FRESHNESS_TICKS = 600L;

    /**
     * The position is stored via immutable(), so a mutable position passed in and later moved does
     * not shift the snapshot.
     */
    private record Snapshot(BlockPos pos, long gameTime) {}

    /**
     * Entries are removed only by reset(), so one entry per captured player stays until then.
     */
    private static final Map<UUID, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private AimSnapshot() {}

    public static void reset() {
        SNAPSHOTS.clear();
    }

    /** Record where this player is aiming right now. */
    public static void capture(Player player, BlockPos target) {
        SNAPSHOTS.put(player.getUUID(), new Snapshot(target.immutable(), player.level().getGameTime()));
    }

    /**
     * The block this player was aiming at when captured, or {@code null} if it was not captured or
     * has expired. Does not remove the entry.
     */
    @Nullable
    public static BlockPos get(Player player, long currentGameTime) {
        Snapshot snap = SNAPSHOTS.get(player.getUUID());
        if (snap == null) return null;
        // An aim exactly 600 ticks old is still returned and one at 601 is not. A capture time
        // later than currentGameTime gives a negative age and counts as fresh.
        if (currentGameTime - snap.gameTime() > FRESHNESS_TICKS) return null;
        return snap.pos();
    }
}
