package com.zallabex.music;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionPresence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Watches what players play on Melodies instruments near their lover: he notices a new tune, joins in
 * when he was playing on his own, and plays along with her when asked.
 *
 * <p>Without Melodies ensemble support this does nothing at all.
 */
public final class Ensemble {

    /** How far the lover can hear her playing. */
    private static final double LISTEN_RANGE = 24.0;

    /** How long a player must have stopped before the lover puts the instrument away. */
    private static final int STOP_GRACE_TICKS = 30;

    /** How long a new tune must play before the lover reacts to it. */
    private static final int SETTLE_TICKS = 60;

    /** How long the lover will stand ready for her to start after being asked to play along. */
    private static final int WAIT_TICKS = 1200;

    /** How long before the lover may notice the same song again. */
    private static final int RENOTICE_TICKS = 3600;

    /**
     * Players are checked on every tenth server tick, so each tick limit below takes effect at the
     * first check on or after it. For example, with STOP_GRACE_TICKS at 30, silence first seen at
     * 1000 ends the follow at the check at 1030.
     */
    private static final int CHECK_INTERVAL_TICKS = 10;

    /** What is known about one player's playing. */
    private static final class State {
        /** What she is playing now, or null once it stops. */
        @Nullable MelodiesCompat.Playing current;
        /** Since when she has been silent, or -1 while playing. */
        long silentSince = -1L;
        /** What the lover has noticed but not yet reacted to. */
        @Nullable MelodiesCompat.Playing pendingNotice;
        /**
         * Game time at which pendingNotice becomes due.
         */
        long noticeAt;
        /** The most recently noticed melody, so the same one is not announced twice. */
        @Nullable ResourceLocation lastNoticed;
        /**
         * Halved so that now - lastNoticedAt cannot overflow before anything has been noticed.
         */
        long lastNoticedAt = Long.MIN_VALUE / 2;
        /** Deadline while the lover waits for her to start after being asked to play along, or -1. */
        long waitUntil = -1L;
        /**
         * The instrument asked for while waiting; null lets accompany pick one when she starts.
         */
        @Nullable String waitInstrument;
        /** The title of the tune he plays along to. */
        @Nullable String alongTitle;
        /** The song id, when the tune is one of his own songs. */
        @Nullable String alongSongId;
        /** The instrument she is playing, kept for the event log. */
        @Nullable String herInstrument;
    }

    /**
     * One entry per player UUID, created on first use and dropped when the player logs out.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private Ensemble() { }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;
        if (!MelodiesCompat.ensembleAvailable()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WhispersEntity mob = nearbyLover(player);
            // With no lover in range her playing is passed as null, so it counts as silence. When
            // he comes back into range, the same tune is seen as new again.
            observe(player, mob, mob == null ? null : MelodiesCompat.playingState(player));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    @Nullable
    private static WhispersEntity nearbyLover(ServerPlayer player) {
        WhispersEntity mob = CompanionPresence.of(player);
        // A lover in another dimension counts as out of range.
        if (mob == null || mob.level() != player.level()) return null;
        return mob.distanceTo(player) <= LISTEN_RANGE ? mob : null;
    }

    private static void observe(ServerPlayer player, @Nullable WhispersEntity mob,
                                @Nullable MelodiesCompat.Playing hers) {
        State s = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        long now = player.level().getGameTime();
        boolean following = mob != null && isFollowing(mob, player.getUUID());

        if (hers == null) {
            // Silence: put the instrument away once she has stopped for a while.
            if (s.current != null || s.silentSince < 0) {
                s.current = null;
                s.silentSince = now;
                s.pendingNotice = null;
            }
            // This repeats on every silent check past the grace for as long as the ALONG request
            // for her is still there.
            if (following && now - s.silentSince >= STOP_GRACE_TICKS) {
                ZallaBex.LOGGER.info("[Music] she stopped playing, the lover puts the instrument away");
                CompanionMusic.stop(mob);
            }
            return;
        }

        s.silentSince = -1L;
        boolean changed = !hers.equals(s.current);
        s.current = hers;

        if (mob == null) return;

        if (following) {
            // Follow her tune as it changes.
            if (changed) retarget(mob, hers, s);
            return;
        }

        if (changed) {
            // A new tune: join in from a solo, start if he was waiting for her, or notice it once it
            // has settled.
            MusicRequest playing = mob.getPendingMusic();
            // Any performance that is not an ALONG, answers included, counts as a solo he can
            // switch away from.
            if (mob.isPerformingMusic() && playing != null
                    && playing.kind() != MusicRequest.Kind.ALONG) {
                joinFromSolo(mob, player, hers, playing, s, now);
            } else if (s.waitUntil >= now) {
                s.waitUntil = -1L;
                ZallaBex.LOGGER.info("[Music] she started playing, as the lover was waiting for");
                accompany(mob, player, hers, s.waitInstrument, s);
            } else {
                // Each further change replaces the pending tune and restarts the wait. A tune
                // first seen at 2000 is noticed at the first check on or after 2060.
                s.pendingNotice = hers;
                s.noticeAt = now + SETTLE_TICKS;
            }
            return;
        }

        // Still playing what we already knew: is it time to react to it?
        if (s.pendingNotice != null && now >= s.noticeAt) {
            MelodiesCompat.Playing noticed = s.pendingNotice;
            s.pendingNotice = null;
            notice(mob, player, noticed, s, now);
        }
    }

    /** Whether the lover is playing along with this player. */
    private static boolean isFollowing(WhispersEntity mob, UUID player) {
        MusicRequest req = mob.getPendingMusic();
        return mob.hasMusicRequest() && req.kind() == MusicRequest.Kind.ALONG
                && player.equals(req.partner());
    }

    /**
     * The player has asked the lover to play along with her. Starts now if she is already playing
     * within range; otherwise he waits for her to start.
     */
    public static void requestAlong(WhispersEntity mob, ServerPlayer player,
                                    @Nullable String instrument) {
        State s = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        MelodiesCompat.Playing hers = MelodiesCompat.playingState(player);
        // Setting current here keeps the next check from seeing this tune as a change and
        // retargeting or noticing it.
        if (hers != null && player.distanceTo(mob) <= LISTEN_RANGE) {
            s.current = hers;
            s.silentSince = -1L;
            accompany(mob, player, hers, instrument, s);
        } else {
            // 1200 ticks at 20 ticks per second is the 60 s shown in the log.
            s.waitUntil = player.level().getGameTime() + WAIT_TICKS;
            s.waitInstrument = instrument;
            ZallaBex.LOGGER.info("[Music] ready to play along on the {}; waiting up to {} s for her to start",
                    instrument == null ? "(instrument picked when she starts)" : instrument,
                    WAIT_TICKS / 20);
        }
    }

    private static void accompany(WhispersEntity mob, ServerPlayer player, MelodiesCompat.Playing hers,
                                  @Nullable String instrument, State s) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // An explicit instrument wins; otherwise one is chosen from the song or his bag.
        String pick = instrument != null ? instrument : partnerInstrument(mob, hers);
        CompanionMusic.giveIfMissing(mob, pick);
        s.alongTitle = titleOf(hers.melody());
        s.alongSongId = SongRegistry.songIdOf(hers.melody());
        s.herInstrument = hers.instrument();
        // He is already playing this tune, so it is not also announced.
        s.pendingNotice = null;
        CompanionMusic.request(mob, MusicRequest.along(hers.melody(), s.alongTitle, pick,
                player.getUUID(), s.alongSongId));
        ZallaBex.LOGGER.info("[Music] playing along with her on \"{}\": she has the {}, the lover takes the {}",
                s.alongTitle, hers.instrument(), pick);
    }

    /** The lover was playing on his own when she started; he switches over to play along with her. */
    private static void joinFromSolo(WhispersEntity mob, ServerPlayer player, MelodiesCompat.Playing hers,
                                     MusicRequest solo, State s, long now) {
        // Keep the instrument already in his hand if it is one.
        String instrument = MelodiesCompat.instrumentId(mob.getMainHandItem());
        // When neither his hand nor the solo names an instrument, accompany picks one.
        accompany(mob, player, hers, instrument != null ? instrument : solo.instrument(), s);

        // Her tune counts as noticed, so it is not announced again.
        s.lastNoticed = hers.melody();
        // Marking it noticed stops notice from announcing this tune for RENOTICE_TICKS.
        s.lastNoticedAt = now;

        String her = words(hers.instrument());
        // The same melody reads as her joining him; a different one reads as him switching to
        // hers.
        String line = solo.melodyId().equals(hers.melody())
                ? "You were playing " + SongRequests.quote(solo.title()) + " for her when she took"
                        + " out her " + her + " and joined in."
                : "You were playing " + SongRequests.quote(solo.title()) + " for her when she took"
                        + " out her " + her + " and started playing " + SongRequests.quote(s.alongTitle)
                        + ". You switched over to follow her.";
        say(player, mob, "player_joined_music", line);
    }

    /** The song changed during a follow: follow her into the new one. */
    private static void retarget(WhispersEntity mob, MelodiesCompat.Playing hers, State s) {
        // Recorded even when he is not performing, for the event log when he finishes.
        s.alongTitle = titleOf(hers.melody());
        s.alongSongId = SongRegistry.songIdOf(hers.melody());
        s.herInstrument = hers.instrument();
        if (!mob.isPerformingMusic()) return;
        if (MelodiesCompat.follow(mob.getMainHandItem(), hers.melody(),
                hers.startTime(), partsFor(hers))) {
            ZallaBex.LOGGER.info("[Music] following her into \"{}\"", s.alongTitle);
        }
    }

    private static void notice(WhispersEntity mob, ServerPlayer player, MelodiesCompat.Playing hers,
                               State s, long now) {
        // The same melody within 3600 ticks is not announced again. A notice skipped by the checks
        // below is dropped, not retried.
        if (hers.melody().equals(s.lastNoticed) && now - s.lastNoticedAt < RENOTICE_TICKS) return;
        // The lover on a commission is not here to comment on what she is playing.
        if (mob.isOnActiveCommission()) return;
        // Not while he is defending or healing.
        PendingAction pending = mob.getPendingAction();
        if (pending != null && (pending.verb() == ActionVerb.DEFEND || pending.verb() == ActionVerb.HEAL)) {
            return;
        }
        s.lastNoticed = hers.melody();
        s.lastNoticedAt = now;

        String mine = SongRegistry.songIdOf(hers.melody()) != null ? ", one of the songs you wrote for her" : "";
        say(player, mob, "player_playing_music", "She took out her " + words(hers.instrument())
                + " and started playing " + SongRequests.quote(titleOf(hers.melody())) + mine + ".");
    }

    private static void say(ServerPlayer player, WhispersEntity mob, String trigger, String content) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // In quiet mode nothing is sent to the model, and the external-chat mark is not set.
        if (WorldEventListener.isQuietMode(player.getUUID())) {
            ZallaBex.LOGGER.info("[Music] {} not voiced, quiet mode", trigger);
            return;
        }
        // Marked before the request and cleared in both callbacks.
        WorldEventListener.markExternalChatSent(player.getUUID(), server.getTickCount());
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = trigger;
        req.userContent = content;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(mob.level(), player, mob);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(mob));
        req.homeContext = EnvironmentSampler.sampleHomeContext(mob, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        Brain.chatWithThinking(mob, req, ai -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    // The lover may have died or she may have left while the reply was being
                    // written.
                    if (mob.isAlive() && !player.isRemoved()) {
                        ReplyDispatcher.dispatch(player, mob, ai);
                    }
                },
                err -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    ZallaBex.LOGGER.warn("[Music] {} reaction failed: {}", trigger, err.getMessage());
                });
    }

    // ---- Used by the rest of the mod ----

    /**
     * Sets the instrument to follow the partner's current tune, in the parts she leaves free. False
     * when she is not playing.
     */
    public static boolean applyTo(ItemStack instrument, @Nullable UUID partner) {
        // With no partner or no known state there is nothing to follow.
        State s = partner == null ? null : STATES.get(partner);
        MelodiesCompat.Playing hers = s == null ? null : s.current;
        if (hers == null) return false;
        return MelodiesCompat.follow(instrument, hers.melody(), hers.startTime(), partsFor(hers));
    }

    /** Logs that he played a song along with her. */
    public static void finished(WhispersEntity mob, MusicRequest request, @Nullable String instrument) {
        State s = request.partner() == null ? null : STATES.get(request.partner());
        Models.EventLog event = new Models.EventLog();
        event.kind = "music_ensemble";
        // Prefers the last tune he followed, because she may have changed songs during the follow.
        // When state exists, its song id is used even if it is null.
        event.title = s != null && s.alongTitle != null ? s.alongTitle : request.title();
        event.songId = s != null ? s.alongSongId : request.songId();
        event.instrument = instrument;
        event.herInstrument = s != null ? s.herInstrument : null;
        Brain.postEventLog(mob.ownerId(), event);
        if (s != null) s.alongTitle = null;
    }

    /** What he is playing along with her to, or null if he is not. */
    @Nullable
    public static String alongTitle(@Nullable UUID partner) {
        State s = partner == null ? null : STATES.get(partner);
        return s == null ? null : s.alongTitle;
    }

    /** What she is playing right now, or null when she is not. */
    @Nullable
    public static Models.PlayerMusic describe(Player player) {
        // current is only kept up to date while her lover is in range, so this is null whenever he
        // is away.
        State s = STATES.get(player.getUUID());
        MelodiesCompat.Playing hers = s == null ? null : s.current;
        if (hers == null) return null;
        Models.PlayerMusic m = new Models.PlayerMusic();
        m.instrument = hers.instrument();
        m.title = titleOf(hers.melody());
        m.song = SongRegistry.songIdOf(hers.melody());
        return m;
    }

    // ---- Private ----

    private static List<Integer> partsFor(MelodiesCompat.Playing hers) {
        return partnerTracks(hers.tracks(), MelodiesCompat.trackCount(hers.melody()));
    }

    /**
     * The parts of a song left for the lover: what she is not playing; failing that every part but the
     * first; and for a one-part song, that part.
     */
    static List<Integer> partnerTracks(List<Integer> taken, int trackCount) {
        // Examples with 4 parts: taken [0,2] gives [1,3]; taken [0,1,2,3] or [] gives [1,2,3].
        // With 1 part the result is [0]. Indices she plays outside the range are ignored, and
        // duplicates do no harm.
        if (trackCount <= 0) return List.of();
        Set<Integer> her = new HashSet<>(taken);
        List<Integer> free = new ArrayList<>();
        if (!taken.isEmpty()) {
            for (int i = 0; i < trackCount; i++) if (!her.contains(i)) free.add(i);
            if (!free.isEmpty()) return free;
        }
        // Her parts unknown or all taken: leave her the first part.
        if (trackCount == 1) return List.of(0);
        for (int i = 1; i < trackCount; i++) free.add(i);
        return free;
    }

    /**
     * The instrument to play along on: the known song's own instrument, otherwise one from his bag that
     * is not hers.
     */
    private static String partnerInstrument(WhispersEntity mob, MelodiesCompat.Playing hers) {
        SongDtos.Summary song = SongRegistry.known(hers.melody());
        // The song's own instrument is used only if Melodies knows it.
        if (song != null && song.instrument != null && MelodiesCompat.allInstrumentIds().contains(song.instrument)) {
            return song.instrument;
        }
        List<String> bag = CompanionMusic.bagInstruments(mob);
        for (String id : bag) {
            if (!id.equals(hers.instrument())) return id;
        }
        // Every instrument in his bag matches hers, so he plays the same one.
        if (!bag.isEmpty()) return bag.get(0);
        // With an empty bag he falls back to a fixed instrument different from hers.
        return "piano".equals(hers.instrument()) ? "lute" : "piano";
    }

    /** The tune's own name where we know it, otherwise the melody's own. */
    private static String titleOf(ResourceLocation melody) {
        SongDtos.Summary song = SongRegistry.known(melody);
        // A blank title falls back to the melody's own name.
        if (song != null && song.title != null && !song.title.isBlank()) return song.title;
        return MelodiesCompat.melodyName(melody);
    }

    /** "electric_guitar" read as "electric guitar" in a sentence. */
    private static String words(@Nullable String instrument) {
        return instrument == null ? "instrument" : instrument.replace('_', ' ');
    }
}
