package com.zallabex.music;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.presence.CompanionPresence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Answers a phrase the player plays: the notes go to the server, which writes a reply, and the lover
 * plays it as a temporary melody that is deleted once it has been played.
 *
 * <p>Without Melodies there is nothing to answer.
 */
public final class Improv {

    /**
     * Phrases are heard only within this closer range, unless anyDistance is set.
     */
    private static final double LISTEN_RANGE = 10.0;

    /** Fewest notes worth answering; at most {@link #MAX_NOTES} are sent. */
    private static final int MIN_NOTES = 4;
    private static final int MAX_NOTES = 128;

    /** How long the server may take to write an answer. */
    private static final Duration ANSWER_TIMEOUT = Duration.ofMinutes(10);

    /**
     * Answer melodies are recognised only by this prefix in the zallabex namespace.
     */
    private static final String ANSWER_PREFIX = "koa_answer_";

    /** How long the answer's line stays over his head. */
    private static final int ANNOUNCE_TICKS = 120;

    /** The instrument she played, per answer melody, for the event log. */
    private static final Map<ResourceLocation, String> HER_INSTRUMENT = new ConcurrentHashMap<>();

    /** Answer melodies still in use; any other answer melody is a leftover. */
    private static final Set<ResourceLocation> ACTIVE = ConcurrentHashMap.newKeySet();

    private Improv() { }

    public static boolean isAnswerMelody(ResourceLocation id) {
        return "zallabex".equals(id.getNamespace()) && id.getPath().startsWith(ANSWER_PREFIX);
    }

    /** Whether an answer melody is saved but no longer in use, so it can be deleted. */
    public static boolean isLeftoverAnswer(ResourceLocation id) {
        // ACTIVE lives in memory only, so after a restart every saved answer melody counts as a
        // leftover.
        return isAnswerMelody(id) && !ACTIVE.contains(id);
    }

    /**
     * She played a phrase. If the lover is near and free, asks the server for an answer to play back.
     *
     * <p>{@code anyDistance} skips the listening range check.
     */
    public static void heard(ServerPlayer player, int[] rows, boolean anyDistance) {
        MinecraftServer server = player.getServer();
        if (server == null || !MelodiesCompat.isAvailable()) return;
        // Four ints per note. For example, 20 values make 5 notes; 18 values are rejected as
        // uneven; 12 values make 3 notes, fewer than MIN_NOTES.
        int count = rows.length / 4;
        if (rows.length % 4 != 0 || count < MIN_NOTES) {
            ZallaBex.LOGGER.warn("[Music] ignored a phrase of {} values", rows.length);
            return;
        }

        WhispersEntity mob = CompanionPresence.of(player);
        if (mob == null || mob.level() != player.level()) return;
        if (!anyDistance && player.distanceTo(mob) > LISTEN_RANGE) return;
        String busy = busyReason(mob);
        if (busy != null) {
            ZallaBex.LOGGER.info("[Music] heard her play but the lover is {}, no answer this time", busy);
            return;
        }

        List<int[]> notes = new ArrayList<>(Math.min(count, MAX_NOTES));
        // Notes after the first MAX_NOTES are dropped.
        for (int i = 0; i < count && i < MAX_NOTES; i++) {
            notes.add(new int[]{rows[i * 4], rows[i * 4 + 1], rows[i * 4 + 2], rows[i * 4 + 3]});
        }
        String herInstrument = heldInstrument(player);

        SongDtos.AnswerRequest body = new SongDtos.AnswerRequest();
        body.notes = notes;
        body.instrument = herInstrument;
        body.instruments = MelodiesCompat.allInstrumentIds();

        // Show him thinking while the server writes the answer.
        mob.setAnsweringPhrase(true);
        mob.setThinking(true);
        mob.getLookControl().setLookAt(player);

        ZallaBex.LOGGER.info("[Music] she played {} notes on the {}; the lover is thinking of an answer",
                notes.size(), herInstrument == null ? "instrument" : herInstrument);

        // Both callbacks hop to the server thread through execute before touching the entity or
        // the player.
        Brain.postJson(player.getUUID(), "/api/songs/answer", body, SongDtos.AnswerReply.class,
                ANSWER_TIMEOUT,
                reply -> server.execute(() -> {
                    // Cleared first, on success and on an empty reply alike.
                    doneAnswering(server, mob);
                    if (reply != null && reply.success && reply.answer != null) {
                        play(server, player, herInstrument, reply.answer);
                    } else {
                        // No answer: tell her so.
                        failed(server, player, "empty reply");
                    }
                }),
                err -> server.execute(() -> {
                    doneAnswering(server, mob);
                    failed(server, player, err.getMessage());
                }));
    }

    /** Why the lover cannot answer now, or null when he can. */
    @Nullable
    private static String busyReason(WhispersEntity mob) {
        // The first matching reason is the one reported.
        if (mob.isOnActiveCommission()) return "away on a commission";
        if (mob.getGesture() != 0) return "in the middle of a gesture";
        if (mob.hasMusicRequest()) return "playing";
        if (mob.isComposingSong()) return "writing a song";
        if (mob.isAnsweringPhrase()) return "still answering the last one";
        PendingAction pending = mob.getPendingAction();
        if (pending != null && (pending.verb() == ActionVerb.DEFEND || pending.verb() == ActionVerb.HEAL)) {
            return "fighting";
        }
        return null;
    }

    /** The Melodies instrument in her hands, if any. */
    @Nullable
    private static String heldInstrument(ServerPlayer player) {
        for (ItemStack stack : player.getHandSlots()) {
            String id = MelodiesCompat.instrumentId(stack);
            if (id != null) return id;
        }
        return null;
    }

    /** Turns off the answering state and the thinking indicator on the asked body and its current one. */
    private static void doneAnswering(MinecraftServer server, WhispersEntity asked) {
        asked.setAnsweringPhrase(false);
        asked.setThinking(false);
        // She may have dismissed this body and summoned another while the call was out; clear that one too.
        WhispersEntity now = asked.ownerId() == null ? null : CompanionPresence.findFor(server, asked.ownerId());
        if (now != null && now != asked) {
            now.setAnsweringPhrase(false);
            now.setThinking(false);
        }
    }

    private static void play(MinecraftServer server, ServerPlayer player,
                             @Nullable String herInstrument, SongDtos.Answer answer) {
        // The answer goes to the body present now, which may not be the one that was asked.
        WhispersEntity mob = CompanionPresence.of(player);
        if (mob == null) return;
        if (answer.tracks == null || answer.tracks.isEmpty() || answer.lengthMs <= 0) {
            failed(server, player, "the answer had no notes");
            return;
        }
        // If he has become busy while the answer was written, drop it silently.
        if (mob.isOnActiveCommission() || mob.getGesture() != 0
                || mob.hasMusicRequest()) {
            ZallaBex.LOGGER.info("[Music] the answer came back but the lover is busy now; let go");
            return;
        }

        List<MelodiesCompat.TrackData> tracks = new ArrayList<>();
        for (SongDtos.Track t : answer.tracks) {
            // Null tracks are skipped, and notes with fewer than 5 values are dropped. A track
            // left without notes is still added, empty.
            if (t == null || t.notes == null) continue;
            List<int[]> rows = new ArrayList<>(t.notes.size());
            for (int[] n : t.notes) {
                if (n != null && n.length >= 5) rows.add(n);
            }
            tracks.add(new MelodiesCompat.TrackData(t.name == null ? "track" : t.name, rows));
        }

        // The current time in base 36 yields only digits and lowercase letters, which are valid in
        // a path.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("zallabex",
                ANSWER_PREFIX + Long.toString(System.currentTimeMillis(), 36));
        // When registration fails the melody is never added to ACTIVE, and no request is made.
        if (!MelodiesCompat.register(id, mob.getCachedCharacterName(), tracks)) {
            failed(server, player, "the answer could not be loaded");
            return;
        }

        // The instrument the answer was written for, or the lute.
        String instrument = answer.instrument != null ? answer.instrument : "lute";
        CompanionMusic.giveIfMissing(mob, instrument);

        // Added before the request so the melody is not taken for a leftover while it plays.
        ACTIVE.add(id);
        if (herInstrument != null) HER_INSTRUMENT.put(id, herInstrument);
        CompanionMusic.request(mob, MusicRequest.answer(id, answer.lengthMs, instrument));

        // The answer's line, in chat under his name.
        String line = answer.line == null ? "" : answer.line.trim();
        if (!line.isEmpty()) {
            player.sendSystemMessage(Component.literal(mob.getCachedCharacterName() + ": " + line)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // And the same line over his head.
            mob.showReplyLine(line, ANNOUNCE_TICKS);
        }
    }

    /**
     * Logs that he answered her, whether or not the answer played to the end, and deletes the answer
     * melody.
     */
    public static void finished(WhispersEntity mob, MusicRequest request,
                                @Nullable String instrument, boolean finished) {
        // The melody leaves ACTIVE and is deleted whether or not the event is logged.
        ACTIVE.remove(request.melodyId());
        String herInstrument = HER_INSTRUMENT.remove(request.melodyId());
        // Logged only when he had an instrument.
        if (instrument != null) {
            Models.EventLog event = new Models.EventLog();
            event.kind = "music_answered";
            event.instrument = instrument;
            event.herInstrument = herInstrument;
            event.finished = finished;
            Brain.postEventLog(mob.ownerId(), event);
        }
        MelodiesCompat.delete(request.melodyId());
    }

    private static void failed(MinecraftServer server, ServerPlayer player, String reason) {
        ZallaBex.LOGGER.warn("[Music] no answer this time: {}", reason);
        // Tell her, under his name, that no answer came.
        WhispersEntity mob = CompanionPresence.of(player);
        // With no body present, the name comes from the stored companion data.
        String name = mob != null ? mob.getCachedCharacterName()
                : CompanionData.of(server, player.getUUID()).getCharacterNameOrDefault();
        player.sendSystemMessage(Component.translatable("zallabex.music.answer_failed", name)
                .withStyle(ChatFormatting.GOLD));
    }
}
