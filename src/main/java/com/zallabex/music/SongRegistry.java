package com.zallabex.music;

import com.zallabex.ZallaBex;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.net.Brain;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Companion songs mirrored as melodies mod melodies in the {@code player} namespace. The brain's
 * song library is the master: a sync lists it, registers the songs this world lacks or knows under
 * another title, and deletes world copies the library no longer lists, along with leftover
 * ensemble answers.
 */
public final class SongRegistry {
    /** Melody id -> summary for every song mirrored in this world. */
    private static final Map<ResourceLocation, SongDtos.Summary> KNOWN = new ConcurrentHashMap<>();
    /** Marks our songs inside a melody path; the song id follows it. */
    private static final String OUR_MARK = "/koa_";

    private SongRegistry() {
    }

    /** The song id behind a melody we mirrored, or null (foreign/none). */
    public static @Nullable String songIdOf(@Nullable ResourceLocation melody) {
        // Foreign namespaces never count. The song id is everything after the first mark, so a
        // path "x/koa_tide" gives "tide".
        if (melody == null || !"player".equals(melody.getNamespace())) return null;
        int at = melody.getPath().indexOf(OUR_MARK);
        return at < 0 ? null : melody.getPath().substring(at + OUR_MARK.length());
    }

    /** The mirrored summary behind a melody in this world, or null. */
    public static @Nullable SongDtos.Summary known(@Nullable ResourceLocation melody) {
        return melody == null ? null : KNOWN.get(melody);
    }

    /** Record a song registered outside the library sync. */
    public static void remember(ResourceLocation melody, @Nullable SongDtos.Song song) {
        // Without a song id there is nothing to mirror, so the call is a no-op.
        if (song == null || song.id == null) return;
        SongDtos.Summary s = new SongDtos.Summary();
        s.id = song.id;
        s.title = song.title;
        s.instrument = song.instrument;
        s.lengthMs = song.lengthMs;
        KNOWN.put(melody, s);
    }

    /** The character is real for this player: mirror the song library. */
    public static void onOwnerReady(ServerPlayer player) {
        if (!MelodiesCompat.isAvailable()) return;
        sync(player);
    }

    /** List the library and reconcile this world's copies: fresh songs register, vanished ones go. */
    public static void sync(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Both callbacks only log or hop to the server thread; a failed listing deletes nothing.
        Brain.getJson(player.getUUID(), "/api/songs", SongDtos.SongList.class,
                list -> server.execute(() -> reconcile(server, player, list)),
                err -> ZallaBex.LOGGER.info("[Music] song list unavailable ({}), world copies left as they are",
                        err.getMessage()));
    }

    /** Register what the library lists and this world lacks, then drop stale copies and leftover answers. */
    private static void reconcile(MinecraftServer server, ServerPlayer player, SongDtos.SongList list) {
        // A failed or malformed listing must not reach the deletion pass below, or every world
        // copy would look stale.
        if (list == null || !list.success || list.songs == null) return;
        // Path prefix of this player's song melodies, shared by the KNOWN reset and the stale
        // check.
        String ours = MelodiesCompat.playerMelodyId(player, "").getPath();
        // Rebuild this player's entries from the listing, so songs the library dropped are
        // forgotten. Entries from remember() under this prefix go too.
        KNOWN.keySet().removeIf(id -> id.getPath().startsWith(ours));
        for (SongDtos.Summary s : list.songs) {
            if (s == null || s.id == null) continue;
            KNOWN.put(MelodiesCompat.playerMelodyId(player, s.id), s);
        }
        Map<ResourceLocation, String> registered = MelodiesCompat.customMelodies();
        Set<ResourceLocation> wanted = new HashSet<>();
        int fetching = 0;
        for (SongDtos.Summary s : list.songs) {
            if (s == null || s.id == null) continue;
            ResourceLocation id = MelodiesCompat.playerMelodyId(player, s.id);
            wanted.add(id);
            String name = registered.get(id);
            // A title change at the brain counts as a mismatch and refetches the song.
            if (name != null && name.equals(s.title)) continue; // already in this world under the same title
            // Counts fetches started; each registers later on the server thread, or only logs a
            // warning.
            fetching++;
            final String songId = s.id;
            Brain.getJson(player.getUUID(), "/api/songs/" + URLEncoder.encode(songId, StandardCharsets.UTF_8),
                    SongDtos.Detail.class,
                    detail -> server.execute(() -> {
                        if (detail != null && CompanionMusic.registerSong(player, detail.song, false) == null) {
                            ZallaBex.LOGGER.warn("[Music] could not register song {}", songId);
                        }
                    }),
                    err -> ZallaBex.LOGGER.warn("[Music] could not fetch song {}: {}", songId, err.getMessage()));
        }
        int removed = 0;
        // Iterates the map read before the fetches, and every listed song is in wanted, so fresh
        // registrations are never deleted here.
        for (ResourceLocation id : registered.keySet()) {
            // Only this player's copies in the player namespace can be stale; other melodies are
            // left alone unless Improv marks them as leftover answers.
            boolean staleSong = "player".equals(id.getNamespace())
                    && id.getPath().startsWith(ours) && !wanted.contains(id);
            boolean leftoverAnswer = Improv.isLeftoverAnswer(id);
            if (!staleSong && !leftoverAnswer) continue;
            MelodiesCompat.delete(id);
            removed++;
        }
        ZallaBex.LOGGER.info("[Music] songs for {}: {} on the server, {} to register, {} removed from this world",
                player.getGameProfile().getName(), list.songs.size(), fetching, removed);
    }
}
