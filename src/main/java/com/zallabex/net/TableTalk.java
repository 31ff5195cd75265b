package com.zallabex.net;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionPresence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The live table: the people's and the companions' lines, kept as one shared conversation.
 *
 * <p>{@link TableRules} decides which companion takes up which line; this class feeds it from the
 * server, turns a held round into a chat request, and stamps requests with the table lines each
 * player has not heard yet.
 */
public final class TableTalk {
    private TableTalk() {}

    /** Bounded: lines are read per player by watermark, so this only caps memory. */
    private static final int SIZE = 24;
    /**
     * At 20 ticks a second this pumps four times a second.
     */
    private static final int PUMP_INTERVAL_TICKS = 5;
    /** The kinds of voice a line can come from. */
    private static final String KIND_PLAYER = "player";
    private static final String KIND_COMPANION = "companion";

    private static final class Line {
        final int seq;
        final String name;
        final String kind;
        final UUID who;
        final String text;
        boolean passed;

        Line(int seq, String name, String kind, UUID who, String text) {
            this.seq = seq; this.name = name; this.kind = kind; this.who = who; this.text = text;
        }
    }

    private static final ArrayDeque<Line> LINES = new ArrayDeque<>();
    /**
     * The first line gets 1, so 0 means no line; the rules read a chain of 0 or less as none.
     */
    private static int seq = 0;
    /**
     * Per player, the highest sequence already told to them; lines at or below it are not sent
     * again.
     */
    private static final Map<UUID, Integer> HEARD = new HashMap<>();

    private static final TableRules<UUID> RULES = new TableRules<>(new TableRules.Seat<UUID>() {
        @Override
        public void each(@Nullable UUID speaker, BiConsumer<UUID, String> fn) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With no server there are no companions, so nothing is offered.
            if (server != null) companions(server, speaker).forEach(fn);
        }

        @Override
        public List<String> others(UUID owner) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            List<String> names = new ArrayList<>();
            if (server != null)
                for (Models.PartyMember m : partyOthers(server, owner)) names.add(m.name);
            return names;
        }

        @Override
        public boolean busy(UUID owner) {
            return Brain.chatInFlight(owner) || ReplyPacer.busy(owner);
        }

        @Override
        public boolean quiet(UUID owner) {
            return WorldEventListener.isQuietMode(owner);
        }

        @Override
        public double now() {
            // Monotonic seconds; only differences between readings mean anything, and wall-clock
            // changes do not affect them.
            return System.nanoTime() / 1_000_000_000.0;
        }

        @Override
        public void send(UUID owner, TableRules.Round round) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) TableTalk.send(server, owner, round);
        }

        @Override
        public void log(String message) {
            ZallaBex.LOGGER.info("[Table] {}", message);
        }
    });

    private static Line push(String name, String kind, UUID who, String text) {
        Line line = new Line(++seq, name, kind, who, text);
        LINES.addLast(line);
        while (LINES.size() > SIZE) LINES.removeFirst();
        return line;
    }

    /** The name a companion can be called by; "ta" stands for no name and is sent empty. */
    private static String sayable(String name) {
        // An empty name is never matched, because mentions returns false for a blank name.
        return (name == null || "ta".equals(name)) ? "" : name;
    }

    /** Each companion whose owner has a live session: standing in the world, or on an expedition. */
    private static Map<UUID, String> companions(MinecraftServer server, @Nullable UUID speaker) {
        Map<UUID, String> out = new LinkedHashMap<>();
        for (WhispersEntity w : CompanionPresence.all(server)) {
            UUID owner = w.ownerId();
            if (owner != null && Brain.koaAlive(owner))
                out.putIfAbsent(owner, sayable(w.getCachedCharacterName()));
        }
        /** A speaker's companion on a virtual expedition has no body in the world but still hears her partner. */
        if (speaker != null && !out.containsKey(speaker) && Brain.koaAlive(speaker)) {
            CompanionData data = CompanionData.of(server, speaker);
            if (data.isOnVirtualExpedition()) out.put(speaker, sayable(data.getCharacterName()));
        }
        return out;
    }

    /** Everyone other than {@code key} in the run's party: other people, and companions. */
    private static List<Models.PartyMember> partyOthers(MinecraftServer server, UUID key) {
        List<Models.PartyMember> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(key)) continue;
            out.add(member(p.getGameProfile().getName(), "friend", null));
        }
        /** Owners without a player on the server still count as party members. */
        for (UUID fake : Brain.fakeOwners()) {
            if (fake.equals(key)) continue;
            out.add(member(Brain.ownerName(fake), "friend", null));
        }
        for (WhispersEntity w : CompanionPresence.all(server)) {
            UUID owner = w.ownerId();
            String name = sayable(w.getCachedCharacterName());
            // Unnamed companions are left out, since nobody can call them.
            if (owner == null || owner.equals(key) || name.isEmpty()) continue;
            out.add(member(name, "friend_companion", Brain.ownerName(owner)));
        }
        return out;
    }

    private static Models.PartyMember member(String name, @Nullable String kind, @Nullable String owner) {
        Models.PartyMember m = new Models.PartyMember();
        m.name = name;
        m.kind = kind;
        m.owner = owner;
        return m;
    }

    /** One of a person's own lines: recorded on the table, then offered through the rules. */
    public static void person(UUID speaker, String speakerName, String text, String pointingAt) {
        Line line = push(speakerName, KIND_PLAYER, speaker, text);
        ZallaBex.LOGGER.info("[Table] #{} {} ({} chars)", line.seq, speakerName, text.length());
        // Stored so stamp can later tell the partner lines she let pass.
        line.passed = RULES.person(line.seq, speaker, speakerName, text, pointingAt);
    }

    /** A companion's line: recorded on the table, then offered to the companions it names. */
    public static void said(UUID owner, String name, String text, int chain) {
        // Blank lines are not recorded and use up no sequence number.
        if (text == null || text.isBlank()) return;
        Line line = push(name, KIND_COMPANION, owner, text);
        ZallaBex.LOGGER.info("[Table] #{} {} ({} chars, chain #{})", line.seq, name, text.length(), chain > 0 ? chain : line.seq);
        RULES.companion(line.seq, chain, owner, name, Brain.ownerName(owner), text);
    }

    /** End of every server tick: sends any held entry now that its owner is free. Cheap; it checks every few ticks, not per tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!RULES.hasPending() || event.getServer().getTickCount() % PUMP_INTERVAL_TICKS != 0) return;
        for (UUID key : RULES.pendingKeys())
            if (!Brain.chatInFlight(key) && !ReplyPacer.busy(key)) RULES.flush(key); // a busy owner waits for the next pump
    }

    /**
     * Turns a round into a chat request for the owner's companion and sends it. The reply goes to
     * the companion in the world, or home if she is away. A round with own speech has no speaker:
     * the companion answers all of it.
     */
    private static void send(MinecraftServer server, UUID key, TableRules.Round round) {
        // The round has already left pending, so returning here drops it for good.
        ServerPlayer anchor = Brain.deliverTo(key);
        if (anchor == null) {
            ZallaBex.LOGGER.info("[Table] {}'s companion has nobody online to think through; round dropped", Brain.ownerName(key));
            return;
        }
        WhispersEntity body = CompanionPresence.findFor(server, key);
        CompanionData data = CompanionData.of(server, key);
        boolean away = body == null && data.isOnVirtualExpedition();
        boolean own = !round.own.isEmpty();
        if (body == null && !away) {
            ZallaBex.LOGGER.info("[Table] {}'s companion is not in the world; round dropped", Brain.ownerName(key));
            // Only own speech has a person waiting, so only then is the person told.
            if (own) anchor.sendSystemMessage(Component.literal("No companion to talk to. Try /whispers summon first.").withStyle(ChatFormatting.RED));
            return;
        }
        TableRules.Request r = TableRules.request(round);
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "chat";
        req.targetName = "Whispers";
        req.pointingAt = round.pointingAt;
        req.userContent = r.userContent();
        if (r.speaker() != null) {
            Models.Speaker sp = new Models.Speaker();
            sp.name = r.speaker().name();
            sp.kind = r.speaker().kind();
            sp.owner = r.speaker().owner();
            req.speaker = sp;
        }
        if (r.calls() != null) {
            req.calls = new ArrayList<>();
            for (TableRules.Call c : r.calls()) {
                Models.Call mc = new Models.Call();
                mc.name = c.name();
                mc.kind = c.kind();
                mc.owner = c.owner();
                mc.text = c.text();
                req.calls.add(mc);
            }
        }
        req.tableChain = round.chain;
        /** The round's own lines are the request itself, so they are left out of table talk. */
        req.tableSkip = r.skip();
        /** A staying companion gets no observation of her surroundings. */
        boolean staying = data.getFollowMode() == CompanionData.FollowMode.STAYING;
        if (!staying && body != null) {
            req.environment = EnvironmentSampler.sample(body.level(), anchor, body);
            req.proximity = EnvironmentSampler.proximityBucket(anchor.distanceTo(body));
            req.homeContext = EnvironmentSampler.sampleHomeContext(body, anchor);
            req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(anchor);
        }
        // Set after the sampling, so an expedition always reports exactly "Far".
        if (away) req.proximity = "Far"; // a virtual expedition is far off by definition, and sent as exactly that
        req.commission = data.toCommissionDto(server.overworld().getGameTime());
        /** Only a round with own speech counts as the person's chat in flight. */
        if (own) WorldEventListener.markExternalChatSent(key, server.getTickCount());
        ZallaBex.LOGGER.info("[Table] round for {}'s companion: {} own, {} call(s), chain #{}",
            Brain.ownerName(key), round.own.size(), round.calls.size(), round.chain);
        Brain.chatWithThinking(key, body, server, req, ai -> {
            if (own) WorldEventListener.clearExternalChat(key);
            ServerPlayer to = Brain.deliverTo(key);
            if (to == null) return;
            /** In the world the reply is theirs; gone from it, it finds its way home rather than
             *  dying with the body. */
            WhispersEntity present = (body != null && !body.isRemoved()) ? body : CompanionPresence.findFor(server, key);
            if (present != null) ReplyDispatcher.dispatch(to, present, ai);
            else ReplyDispatcher.dispatchAway(key, to, server, ai);
        }, err -> {
            if (!own) return; // a round without own speech has nobody to tell
            WorldEventListener.clearExternalChat(key);
            ServerPlayer to = Brain.deliverTo(key);
            if (to != null) to.sendSystemMessage(Component.literal("[Whispers] connection failed: " + err.getMessage()).withStyle(ChatFormatting.RED));
        });
    }

    /**
     * Stamps a request with the speaker (if absent), the party, and the table lines this player
     * has not heard yet. Returns the current sequence number, to be passed to heard() after success.
     */
    static int stamp(MinecraftServer server, UUID key, Models.ChatRequest req) {
        if (req.speaker == null) {
            Models.Speaker me = new Models.Speaker();
            me.name = Brain.ownerName(key);
            me.kind = "me";
            req.speaker = me;
        }
        List<Models.PartyMember> others = partyOthers(server, key);
        /** With nobody else here there is no party to send. */
        if (!others.isEmpty()) {
            Models.Party party = new Models.Party();
            party.me = member(Brain.ownerName(key), null, null);
            party.others = others;
            req.party = party;
        }
        int last = HEARD.getOrDefault(key, 0);
        List<Models.TableLine> talk = new ArrayList<>();
        for (Line l : LINES) {
            // tableSkip leaves out the lines this request already carries as its own content.
            if (l.seq <= last || (req.tableSkip != null && req.tableSkip.contains(l.seq))) continue;
            boolean mine = l.who.equals(key);
            String kind;
            if (KIND_COMPANION.equals(l.kind)) {
                /** This companion's own lines are not told back to her. */
                if (mine) continue;
                kind = "friend_companion";
            } else if (mine) {
                /** The partner's own lines are included only when she let them pass. */
                if (!l.passed) continue;
                kind = "me";
            } else kind = "friend";
            Models.TableLine t = new Models.TableLine();
            t.name = l.name;
            t.kind = kind;
            t.text = l.text;
            talk.add(t);
        }
        if (!talk.isEmpty()) req.tableTalk = talk;
        // Lines pushed after this point have higher sequences, so a later heard(key, returned
        // value) still leaves them unheard.
        return seq;
    }

    static void heard(UUID key, int upTo) {
        // The watermark only moves forward, so a late success with an older value cannot re-send
        // lines.
        if (upTo > HEARD.getOrDefault(key, 0)) HEARD.put(key, upTo);
    }

    /** A player sat down: everything already on the table counts as heard. */
    public static void seat(UUID key) { HEARD.put(key, seq); }

    /** The session was let go: take away any line this owner is still holding. */
    public static void forget(UUID key) { RULES.drop(key); }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LINES.clear();
        HEARD.clear();
        RULES.reset();
        // Sequences restart at 1, and the rules are reset with them so no old chain lingers.
        seq = 0;
    }
}
