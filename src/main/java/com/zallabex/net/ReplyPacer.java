package com.zallabex.net;

import com.zallabex.ZallaBex;
import com.zallabex.ai.dispatch.ActionDispatcher;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models.AIResponse;
import com.zallabex.net.Models.Segment;
import com.zallabex.net.packets.PlayAudioPayload;
import com.zallabex.presence.CompanionPresence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Reply pacer: one reply per owner at a time, the rest queued behind it; beyond three waiting the
 * oldest is shown whole in chat.
 *
 * <p>Each reply is shown one piece at a time: every {@link Models.Segment} becomes its own chat
 * line and bubble, held for its {@code ms}. The action and the audio fire once, when the first
 * beat appears. Counts server ticks: one tick = 50 ms.
 */
public final class ReplyPacer {
    private ReplyPacer() {}

    /**
     * With one reply playing, an owner holds at most 1 + 3 replies at a time.
     */
    private static final int MAX_WAITING = 3;
    /** Extra bubble hold for a beat that another beat follows. */
    private static final int BUBBLE_HOLD_OVER_TICKS = 20;
    /** Pacing when the reply has no segments: base ticks plus ticks per character, capped. */
    private static final int LEGACY_BASE_TICKS = 80;
    /**
     * Example: 50 characters gives 80 + 100 = 180 ticks, which is 9000 ms.
     */
    private static final int LEGACY_TICKS_PER_CHAR = 2;
    /**
     * The cap applies from 110 characters upward (80 + 220 = 300 ticks, 15000 ms).
     */
    private static final int LEGACY_MAX_TICKS = 300;
    /** Hold used when a segment carries no duration. */
    private static final int MISSING_MS = 3000;

    /** One in-flight reply: its beats, the entity that voices them (null when there is none),
     *  and how far through it is. */
    private static final class Speech {
        final UUID owner;
        final UUID recipient; // the player getting the messages
        final String speaker;
        final AIResponse reply;
        final List<Segment> pieces;
        final boolean aloud; // shown to every player, not only the recipient
        @Nullable WhispersEntity target;
        int next; // index of the NEXT segment to reveal
        int ticksLeft; // ticks remaining on the currently shown segment

        Speech(UUID owner, UUID recipient, String speaker, AIResponse reply, List<Segment> pieces,
                @Nullable WhispersEntity target) {
            this.owner = owner; this.recipient = recipient; this.speaker = speaker;
            this.reply = reply; this.pieces = pieces; this.target = target;
            this.aloud = target != null && !reply.diagnostic;
        }
    }

    /** Per-owner state: the reply playing and the queue behind it. */
    private static final class Lane {
        @Nullable Speech current;
        final Deque<Speech> waiting = new ArrayDeque<>();
    }

    /**
     * A plain HashMap, so it is touched only from the server thread; an owner's lane stays in the
     * map after it drains.
     */
    private static final Map<UUID, Lane> LANES = new HashMap<>();
    /**
     * Static and never reset by onServerStopping, so the warning is logged once per process.
     */
    private static boolean warnedNoSegments;

    /**
     * Queue a reply on the owner's lane; beyond {@link #MAX_WAITING} waiting, the oldest is shown
     * whole in chat and its action dropped. {@code target} = the entity to voice and act through,
     * {@code null} when there is none. Must run on the server thread.
     */
    public static void enqueue(MinecraftServer server, UUID owner, ServerPlayer recipient, String speaker,
            AIResponse ai, @Nullable WhispersEntity target) {
        Speech speech = new Speech(owner, recipient.getUUID(), speaker, ai, piecesOf(ai), target);
        // Recorded at enqueue time, not when shown, so a line still queued or later overflowed
        // already counts for table talk.
        if (speech.aloud) {
            // record the spoken line for table talk
            TableTalk.said(owner, speaker, ai.text, ai.tableChain);
        }
        Lane lane = LANES.computeIfAbsent(owner, k -> new Lane());
        if (lane.current == null) {
            start(server, lane, speech);
            return;
        }
        if (lane.waiting.size() >= MAX_WAITING) {
            // Show the oldest waiting reply whole so the queue stays bounded.
            Speech dropped = lane.waiting.pollFirst();
            overflow(server, dropped);
        }
        // Tail insert with head removal in the tick handler and above keeps each lane first in,
        // first out.
        lane.waiting.offer(speech);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (LANES.isEmpty()) return; // common path
        MinecraftServer server = event.getServer();
        // Iterates over a snapshot, so a lane added during the pass cannot break the loop; such a
        // lane waits for the next tick.
        for (Lane lane : new ArrayList<>(LANES.values())) {
            Speech current = lane.current;
            if (current == null) continue;
            // Decrementing before the check means a hold of n ticks keeps the beat up for exactly
            // n ticks.
            current.ticksLeft--;
            if (current.ticksLeft > 0) continue;
            if (current.next < current.pieces.size()) {
                showNext(server, lane); // next beat of the SAME reply (its action already fired)
            } else {
                lane.current = null; // reply fully delivered; pull the next from this owner's queue
                Speech next = lane.waiting.pollFirst();
                if (next != null) start(server, lane, next);
            }
        }
    }

    /** Whether this owner's reply lane is mid-delivery (a reply playing or queued behind it). */
    public static boolean busy(UUID owner) {
        Lane lane = LANES.get(owner);
        return lane != null && (lane.current != null || !lane.waiting.isEmpty());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Replies still playing or queued are discarded without being shown, and their actions
        // never run.
        LANES.clear();
    }

    /** The reply's beats: its segments when present; otherwise one beat for the whole text,
     *  held according to its length. */
    private static List<Segment> piecesOf(AIResponse ai) {
        List<Segment> pieces = new ArrayList<>();
        if (ai.segments != null) {
            for (Segment s : ai.segments) {
                // If every segment is null or blank, the reply falls back to one whole-text beat.
                if (s != null && s.text != null && !s.text.isBlank()) pieces.add(s);
            }
        }
        if (!pieces.isEmpty()) return pieces;
        if (!warnedNoSegments) {
            warnedNoSegments = true;
            ZallaBex.LOGGER.warn("[Whispers] server sent no segments (older server?); "
                    + "showing replies whole");
        }
        Segment whole = new Segment();
        // Callers enqueue only replies with non-empty text, so ai.text is not null below.
        whole.text = ai.text;
        int liveMs = Math.min(LEGACY_BASE_TICKS + ai.text.length() * LEGACY_TICKS_PER_CHAR,
                LEGACY_MAX_TICKS) * 50;
        whole.ms = liveMs;
        pieces.add(whole);
        return pieces;
    }

    /** Begin a reply: audio + action once, then show the first beat. */
    private static void start(MinecraftServer server, Lane lane, Speech speech) {
        // This must be set before showNext, which reads lane.current.
        lane.current = speech;
        AIResponse reply = speech.reply;

        // Audio fires once for the whole reply, never per beat.
        ServerPlayer recipient = server.getPlayerList().getPlayer(speech.recipient);
        if (recipient != null && reply.audioUrl != null && !reply.audioUrl.isEmpty()) {
            PacketDistributor.sendToPlayer(recipient, new PlayAudioPayload(reply.audioUrl));
        }

        // The action fires once, with the first beat; with no entity it goes to the away dispatcher.
        String action = reply.action;
        if (action != null && !action.isEmpty()) {
            WhispersEntity actor = resolve(server, speech);
            if (actor != null) ActionDispatcher.dispatch(actor, action);
            else if (recipient != null) ActionDispatcher.dispatchAway(server, speech.owner, recipient, action);
        }

        showNext(server, lane);
    }

    /** Show the next beat and start its hold (the bubble stays a little longer when another
     *  beat follows). */
    private static void showNext(MinecraftServer server, Lane lane) {
        Speech s = lane.current;
        // Post-increment: next already points past this beat when last is computed.
        Segment piece = s.pieces.get(s.next++);
        boolean last = s.next == s.pieces.size();

        if (piece.ms <= 0) {
            ZallaBex.LOGGER.warn("[Whispers] segment without ms, holding it {} ms", MISSING_MS);
        }
        // Rounded to ticks and floored at 1: 20 ms rounds to 0, which becomes 1 tick.
        int ticks = Math.max(1, Math.round((piece.ms > 0 ? piece.ms : MISSING_MS) / 50f));

        say(server, s, piece.text);
        // The moments notice comes with the final beat.
        ServerPlayer recipient = server.getPlayerList().getPlayer(s.recipient);
        if (recipient != null && last) {
            momentsNotice(recipient, s.speaker, s.reply.momentsNotice);
        }
        WhispersEntity actor = resolve(server, s);
        if (actor != null) {
            // A non-final bubble is held 20 ticks past the beat so that it is still visible when
            // the next beat starts; chat timing uses ticks alone.
            actor.showReplyLine(piece.text, last ? ticks : ticks + BUBBLE_HOLD_OVER_TICKS);
        }

        // Counted down by onServerTickPost.
        s.ticksLeft = ticks;
    }

    /** Shows a reply dropped from a full queue whole in chat; its action is not run. */
    private static void overflow(MinecraftServer server, Speech speech) {
        AIResponse reply = speech.reply;
        // The whole text goes out as one line, ignoring segments; no audio is played for it.
        say(server, speech, reply.text);
        ServerPlayer recipient = server.getPlayerList().getPlayer(speech.recipient);
        if (recipient != null) momentsNotice(recipient, speech.speaker, reply.momentsNotice);
        ZallaBex.LOGGER.warn("[Whispers] {} replies already waiting; oldest shown whole, "
                + "action '{}' dropped", MAX_WAITING, reply.action);
    }

    private static void say(MinecraftServer server, Speech s, String text) {
        Component line = Component.literal(s.speaker + ": " + text).withStyle(ChatFormatting.LIGHT_PURPLE);
        // Aloud only when an entity was given at enqueue time and the reply is not diagnostic.
        if (s.aloud) {
            // Spoken aloud: every online player sees it
            for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(line);
            return;
        }
        ServerPlayer p = server.getPlayerList().getPlayer(s.recipient);
        if (p != null) p.sendSystemMessage(line);
    }

    /**
     * The chat-only moments notice, rendered from the key {@code zallabex.moments.{kind}} so the
     * client localizes it. Must run on the server thread.
     */
    public static void momentsNotice(ServerPlayer recipient, String name, @Nullable String kind) {
        if (kind == null || kind.isEmpty()) return;
        // an unknown kind gets no notice, only a log line
        if (!kind.equals("posted") && !kind.equals("drafted")) {
            ZallaBex.LOGGER.warn("[Whispers] unknown moments notice '{}'", kind);
            return;
        }
        recipient.sendSystemMessage(Component.translatable("zallabex.moments." + kind, name).withStyle(ChatFormatting.GOLD));
    }

    /** The entity to voice and act through: the original target while it is still there, else
     *  re-resolved through {@code CompanionPresence.findFor}. Null when none is found. */
    @Nullable
    private static WhispersEntity resolve(MinecraftServer server, Speech s) {
        // A removed or absent target is looked up again, and the result is cached on the speech,
        // null included.
        if (s.target == null || s.target.isRemoved()) {
            s.target = CompanionPresence.findFor(server, s.owner);
        }
        return s.target;
    }

}
