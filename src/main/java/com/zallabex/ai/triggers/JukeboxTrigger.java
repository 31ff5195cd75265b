package com.zallabex.ai.triggers;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Minecraft-triggered companion comments. When a nearby jukebox goes from
 * not playing to HAS_RECORD==TRUE, surface a reaction line.
 *
 * <p>Trigger constraints:
 * <ul>
 *   <li>5-minute fire cooldown per player.</li>
 *   <li>Throttled scan: rate-limited to once per 5 seconds per player to
 *       avoid scanning the volume every single tick.</li>
 *   <li>Uses the <em>real disc name</em> when available.</li>
 * </ul>
 *
 * @see ProactiveTrigger
 */
public final class JukeboxTrigger implements ProactiveTrigger {

    /**
     * The scan covers 33 × 17 × 33 = 18,513 block lookups, which is why it is throttled.
     */
    private static final int SCAN_RADIUS_H = 16;   // horizontal: ±16 blocks
    private static final int SCAN_RADIUS_V = 8;    // vertical:   ±8 blocks
    private static final long SCAN_COOLDOWN_TICKS = 5 * 20L;          // re-scan every 5 s (Δ=100 ticks)
    private static final long FIRE_COOLDOWN_TICKS = 5 * 20 * 60L;     // 5 min between fires per player

    /** Last scan tick per player — skip scans within the minimum interval. */
    private static final Map<UUID, Long> LAST_SCAN = new HashMap<>();
    /** Tick of the last fire per player. */
    private static final Map<UUID, Long> LAST_FIRE = new HashMap<>();
    /** Whether a playing jukebox was found at the last scan, per player. */
    private static final Map<UUID, Boolean> LAST_KNOWN_PLAYING = new HashMap<>();

    /** Position and disc name of a playing jukebox. */
    private record JukeboxInfo(BlockPos pos, String discName) {
    }

    @Override
    public @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now) {
        if (!Config.JUKEBOX_REACTION_ENABLED.get()) return null;

        UUID uuid = player.getUUID();
        long lastScan = LAST_SCAN.getOrDefault(uuid, Long.MIN_VALUE / 2);
        // A scan runs at most once every 100 ticks per player.
        if (now - lastScan < SCAN_COOLDOWN_TICKS) return null;
        // The scan tick is stored before scanning, so an early return below still counts as a
        // scan.
        LAST_SCAN.put(uuid, now);

        // The volume is centred on the companion, not on the player.
        JukeboxInfo info = scanForPlayingJukebox(whispers, player.level());
        boolean nowPlaying = info != null;
        // The default is false, so a jukebox already playing at the first scan counts as a start.
        boolean wasPlaying = LAST_KNOWN_PLAYING.getOrDefault(uuid, false);
        // The state is updated before the cooldown check. A start that lands inside the cooldown
        // is used up, and a disc that keeps playing will not fire until it stops and starts again.
        LAST_KNOWN_PLAYING.put(uuid, nowPlaying);

        // Need to have been *not playing* last scan.
        if (wasPlaying || !nowPlaying) return null;

        // Cooldown check.
        long lastFire = LAST_FIRE.getOrDefault(uuid, Long.MIN_VALUE / 2);
        if (now - lastFire < FIRE_COOLDOWN_TICKS) return null;
        // info is non-null past this point, because nowPlaying was true.
        LAST_FIRE.put(uuid, now);

        ZallaBex.LOGGER.info("[Jukebox] fire disc={} player={}", info.discName,
                player.getGameProfile().getName());
        return new Fire("jukebox_playing",
                "A jukebox nearby started playing " + info.discName + ".",
                /* actionHint */ null,
                /* emergency  */ false);
    }

    @Override
    public void forget(UUID playerId) {
        LAST_SCAN.remove(playerId);
        LAST_FIRE.remove(playerId);
        LAST_KNOWN_PLAYING.remove(playerId);
    }

    /** Full session reset of all per-player state. */
    public static void resetSession() {
        LAST_SCAN.clear();
        LAST_FIRE.clear();
        LAST_KNOWN_PLAYING.clear();
    }

    // ---------- helpers -----------------------------------------------

    /**
     * Scan the companion-centred volume for a jukebox holding a record.
     * Returns the first matching jukebox or null.
     */
    private static @Nullable JukeboxInfo scanForPlayingJukebox(WhispersEntity whispers, Level level) {
        BlockPos center = whispers.blockPosition();
        // Any jukebox with a record in the box is treated as playing.
        for (int dx = -SCAN_RADIUS_H; dx <= SCAN_RADIUS_H; dx++) {
            for (int dy = -SCAN_RADIUS_V; dy <= SCAN_RADIUS_V; dy++) {
                for (int dz = -SCAN_RADIUS_H; dz <= SCAN_RADIUS_H; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(Blocks.JUKEBOX) || !state.getValue(JukeboxBlock.HAS_RECORD)) {
                        continue;
                    }
                    // Resolve disc display name from the block entity; defensive default.
                    String discName = "a music disc";
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be instanceof JukeboxBlockEntity jukebox) {
                        ItemStack item = jukebox.getTheItem();
                        if (!item.isEmpty()) {
                            discName = item.getHoverName().getString();
                        }
                    }
                    // Returns the first match in dx, dy, dz loop order, starting at the most
                    // negative corner. This is not necessarily the nearest jukebox.
                    return new JukeboxInfo(pos, discName);
                }
            }
        }
        return null;
    }
}
