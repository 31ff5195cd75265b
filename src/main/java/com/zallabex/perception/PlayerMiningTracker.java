package com.zallabex.perception;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Tracks when a player last broke a block — the "player is currently mining-or-just-finished"
 * signal. This is a heuristic, not ground truth: we just watch {@link BlockEvent.BreakEvent}
 * and tag the player.
 */
public final class PlayerMiningTracker {

    /** UUID → gameTime of last block break by that player. */
    private static final Map<UUID, Long> LAST_BREAK_TICK = new HashMap<>();

    private PlayerMiningTracker() {}

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // The tick is stamped as soon as the event fires, whether or not a later handler cancels
        // the break.
        LAST_BREAK_TICK.put(player.getUUID(), player.level().getGameTime());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clear on logout so the map doesn't grow unbounded on a long-running server that sees
        // many different UUIDs.
        LAST_BREAK_TICK.remove(event.getEntity().getUUID());
    }

    /**
     * @return true if the given player broke a block within the last {@code windowTicks}.
     */
    public static boolean isRecentlyMining(Player player, long windowTicks) {
        Long last = LAST_BREAK_TICK.get(player.getUUID());
        if (last == null) return false;
        // The window is inclusive. Example: a break at tick 100 with a window of 20 still reads as
        // mining at tick 120.
        return player.level().getGameTime() - last <= windowTicks;
    }
}
