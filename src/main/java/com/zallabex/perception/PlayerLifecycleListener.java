package com.zallabex.perception;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.presence.CompanionPresence;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Forwards player death to the brain as an event log. {@link LivingDeathEvent} fires on the
 * dying entity regardless of cause, so one hook catches all of them.
 *
 * <p>Fake players are skipped entirely. Creative-mode players get the event log only, without
 * the companion's died-stim.
 */
public final class PlayerLifecycleListener {

    private PlayerLifecycleListener() {}

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // FakePlayer extends ServerPlayer, so it passes the check above and has to be filtered out
        // here.
        if (player instanceof FakePlayer) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Silent log — all players.
        var log = new Models.EventLog();
        log.kind = "player_died";
        // The log is posted before the creative check, so every real player's death reaches the
        // brain.
        Brain.postEventLog(player.getUUID(), log);

        // Stim is creative-filtered.
        if (player.isCreative()) return;

        // There is no same-level filter here, unlike the reflexes, so a companion in another level
        // still gets the died-stim.
        WhispersEntity whispers = CompanionPresence.of(player);
        if (whispers == null) {
            ZallaBex.LOGGER.info(
                "[Lifecycle] player {} died with no whispers in world — silent log only",
                player.getGameProfile().getName()
            );
            return;
        }
        // The distance stays null when she is in another level, because distanceTo across levels
        // is meaningless.
        Double whispersDistance = null;
        if (whispers.level() == player.level()) {
            whispersDistance = (double) whispers.distanceTo(player);
        }
        WorldEventListener.firePlayerDied(whispers, player, whispersDistance);
    }
}
