package com.zallabex.music;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.presence.CompanionPresence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Carries out the brain's {@code play_music} directives: replay a song from the brain's library,
 * compose a new one, or hand an "along" request to {@link Ensemble}. Without the melodies mod the
 * directive is dropped.
 */
public final class SongRequests {
    /** How long a song may take to compose at the brain. */
    private static final Duration COMPOSE_TIMEOUT = Duration.ofMinutes(10);
    /** How long her announced line stays shown. */
    private static final int ANNOUNCE_TICKS = 160;

    private SongRequests() {
    }

    /**
     * A `play_music` directive. Params:
     * {@code song:<id>} replays a song the brain already knows;
     * {@code along[:instrument]} joins in with her own phrase (see {@link Ensemble});
     * {@code [new:]instrument:theme} composes (instrument and theme may be empty).
     */
    public static void handle(WhispersEntity mob, @Nullable String param) {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        if (!MelodiesCompat.isAvailable()) {
            ZallaBex.LOGGER.warn("[Music] play_music without the melodies mod, dropped");
            return;
        }
        ServerPlayer player = listener(mob, server);
        if (player == null) {
            ZallaBex.LOGGER.warn("[Music] play_music with nobody to play for, dropped");
            return;
        }
        String p = param == null ? "" : param.trim();
        // Checked in this order, so anything that is neither "song:" nor "along" composes.
        // "alongside" composes too, because only "along" or "along:" select Ensemble.
        if (p.startsWith("song:")) {
            replay(server, player, p.substring("song:".length()).trim());
        } else if (p.startsWith("along:") || p.equals("along")) {
            // "along" and "along:" both give an empty instrument, which becomes null.
            String instrument = p.length() > "along:".length() ? p.substring("along:".length()).trim() : "";
            Ensemble.requestAlong(mob, player, instrument.isEmpty() ? null : instrument);
        } else {
            // The "new:" prefix is optional. "new:harp:sea" and "harp:sea" both give harp and
            // "sea".
            String rest = p.startsWith("new:") ? p.substring("new:".length()) : p;
            // Splits at the first colon, so the theme may hold colons: "harp:a:b" gives theme
            // "a:b". With no colon, all of it is the theme.
            int colon = rest.indexOf(':');
            String instrument = colon < 0 ? "" : rest.substring(0, colon).trim();
            String words = colon < 0 ? rest.trim() : rest.substring(colon + 1).trim();
            compose(server, mob, player, instrument, words);
        }
    }

    /** The player to play for: her owner, if online. */
    private static @Nullable ServerPlayer listener(WhispersEntity mob, MinecraftServer server) {
        // Only the online owner; nobody else is played for.
        return mob.ownerPlayer();
    }

    private static void replay(MinecraftServer server, ServerPlayer player, String songId) {
        if (songId.isEmpty()) {
            ZallaBex.LOGGER.warn("[Music] replay without a song id, dropped");
            return;
        }
        Brain.getJson(player.getUUID(), "/api/songs/" + URLEncoder.encode(songId, StandardCharsets.UTF_8),
                SongDtos.Detail.class,
                detail -> server.execute(() -> play(server, player, detail == null ? null : detail.song, false)),
                err -> ZallaBex.LOGGER.warn("[Music] could not fetch song {}: {}", songId, err.getMessage()));
    }

    private static void compose(MinecraftServer server, WhispersEntity mob, ServerPlayer player,
                                String instrument, String theme) {
        // One composition at a time per companion. The flag is cleared only by doneComposing.
        if (mob.isComposingSong()) {
            ZallaBex.LOGGER.info("[Music] already writing a song, second request ignored");
            return;
        }
        SongDtos.ComposeRequest body = new SongDtos.ComposeRequest();
        body.theme = theme.isEmpty() ? null : theme;
        body.instrument = instrument.isEmpty() ? null : instrument;
        body.instruments = MelodiesCompat.allInstrumentIds(); // the composer may voice anything the mod can play
        body.moment = momentAt(mob.level(), mob.blockPosition());
        // Set before posting, so a second directive during the wait (up to COMPOSE_TIMEOUT) is
        // ignored.
        mob.setComposingSong(true);
        mob.setThinking(true);
        ZallaBex.LOGGER.info("[Music] writing a song for the {}, about: {}",
                instrument.isEmpty() ? "(instrument her choice)" : instrument, theme.isEmpty() ? "(her choice)" : theme);
        Brain.postJson(player.getUUID(), "/api/songs/compose", body, SongDtos.Detail.class, COMPOSE_TIMEOUT,
                detail -> server.execute(() -> {
                    // Cleared first on both paths, so a bad or failed reply never leaves her stuck
                    // thinking.
                    doneComposing(server, mob);
                    if (detail == null || !detail.success || detail.song == null) {
                        failed(server, player, "empty reply");
                        return;
                    }
                    play(server, player, detail.song, true);
                }),
                err -> server.execute(() -> {
                    doneComposing(server, mob);
                    failed(server, player, err.getMessage());
                }));
    }

    /** Clear the flags on whoever the companion is by now. */
    private static void doneComposing(MinecraftServer server, WhispersEntity asked) {
        asked.setComposingSong(false);
        asked.setThinking(false);
        // During a long compose the companion may have been replaced. The new entity for the same
        // owner is cleared too.
        WhispersEntity now = asked.ownerId() == null ? null : CompanionPresence.findFor(server, asked.ownerId());
        if (now != null && now != asked) {
            now.setComposingSong(false);
            now.setThinking(false);
        }
    }

    /** Give her the instrument if she lacks it, register the song and have her play and announce it. */
    private static void play(MinecraftServer server, ServerPlayer player, @Nullable SongDtos.Song song, boolean fresh) {
        // Looked up again because the requesting entity may be gone by the time the reply arrives.
        WhispersEntity mob = CompanionPresence.of(player);
        if (mob == null) {
            // she left while the brain was busy: the song stays in the library for a later request
            ZallaBex.LOGGER.info("[Music] she is gone, the song stays for later");
            return;
        }
        // never mid-commission or mid-gesture
        if (mob.isOnActiveCommission() || mob.getGesture() != 0) {
            ZallaBex.LOGGER.info("[Music] she is busy (commission or gesture), the song stays for later");
            return;
        }
        // Before registering, so she holds the instrument when the request starts.
        if (song != null) CompanionMusic.giveIfMissing(mob, song.instrument);
        MusicRequest req = CompanionMusic.registerSong(player, song, true);
        if (req == null) {
            failed(server, player, "the song could not be loaded");
            return;
        }
        CompanionMusic.request(mob, req);
        announce(mob, player, song, fresh);
    }

    /**
     * One chat line from her: the quoted title (the song id when untitled), plus her reason when
     * the song is freshly composed. The same line is shown over her.
     */
    private static void announce(WhispersEntity mob, ServerPlayer player,
                                 SongDtos.Song song, boolean fresh) {
        String title = song.title == null || song.title.isBlank() ? song.id : song.title.trim();
        String line = quote(title);
        // The reason is added only for a fresh composition, never for a replay.
        if (fresh && song.why != null && !song.why.isBlank()) line += " " + song.why.trim();
        player.sendSystemMessage(
                Component.literal(mob.getCachedCharacterName() + ": " + line)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        mob.showReplyLine(line, ANNOUNCE_TICKS);
    }

    /** A title in its customary brackets: 《》 when it contains Han characters, "" otherwise. */
    static String quote(@Nullable String title) {
        String t = title == null ? "" : title.trim();
        boolean han = t.codePoints()
                .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        // Any Han character selects the brackets: "海" gives 《海》, "Tide" gives "Tide" in double
        // quotes, null gives two double quotes.
        return han ? "《" + t + "》" : "\"" + t + "\"";
    }

    private static void failed(MinecraftServer server, ServerPlayer player, String reason) {
        ZallaBex.LOGGER.warn("[Music] no song this time: {}", reason);
        WhispersEntity mob = CompanionPresence.of(player);
        // Falls back to the stored character name when no companion is present.
        String name = mob != null ? mob.getCachedCharacterName()
                : CompanionData.of(server, player.getUUID()).getCharacterNameOrDefault();
        player.sendSystemMessage(Component.translatable("zallabex.music.compose_failed", name)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Day, time of day, weather, biome and dimension where the companion stands, for the composer. */
    private static SongDtos.Moment momentAt(Level level, BlockPos pos) {
        SongDtos.Moment m = new SongDtos.Moment();
        long dayTime = level.getDayTime();
        // Total day time is not wrapped, so day keeps counting. The int cast holds for any world
        // under about 89000 in-game years.
        m.day = (int) (dayTime / 24000);
        m.time = (int) (dayTime % 24000);
        m.raining = level.isRaining();
        m.thundering = level.isThundering();
        // Null when the biome holder has no registry key.
        m.biome = level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse(null);
        m.dimension = level.dimension().location().toString();
        return m;
    }
}
