package com.zallabex.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallabex.ZallaBex;
import com.zallabex.building.BlueprintLibrary;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.music.SongRegistry;
import com.zallabex.net.packets.HelloPayload;
import com.zallabex.net.packets.ThinkPayload;
import com.zallabex.net.packets.ThoughtPayload;
import com.zallabex.presence.CompanionPresence;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Carries HTTP-style requests from the server to an owner's KOA and back.
 *
 * -- Think ------------------------------------------------------------------
 * The server sends one ThinkPayload per request: id, method, path, a timeout
 * in seconds, and the body as a plain string.
 *
 * -- Thought ----------------------------------------------------------------
 * The reply comes back as one or more ThoughtPayload pieces: id, status, idx,
 * total and a byte chunk. All pieces are concatenated as raw bytes before the
 * body is decoded and parsed.
 *
 * -- Hello ------------------------------------------------------------------
 * Every KOA sends one when it connects, saying whether it is alive and what
 * name, look, language and mod version it has.
 *
 * Fake owners have no KOA of their own and think through the KOA of the
 * player proxying them.
 *
 * Callers may post from any thread; dispatch and all callbacks run on the
 * server thread via server.execute.
 */
public final class Brain {

    private Brain() {}

    public static final Duration CHAT_TIMEOUT = Duration.ofSeconds(120);
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(120);

    /** How long a request waits for the owner's KOA to say hello. */
    private static final long HELLO_GRACE_MS = 20_000;

    /** Extra time past a request's timeout before the sweeper fails it. */
    private static final long ANSWER_SLACK_MS = 10_000;

    /** Largest request body that is sent at all. */
    private static final int MAX_THINK_BYTES = 1_000_000;

    private static final int MAX_REPLY_BYTES = 4 * 1024 * 1024;

    /**
     * A reply announcing more pieces than this fails at once.
     */
    private static final int MAX_PIECES = 140;
    private static final int SWEEP_INTERVAL_TICKS = 20;

    /** Negative statuses mean no answer at all, and the body says why. */
    public static final int ERR_NETWORK = -1;

    public static final int ERR_TOO_LARGE = -2;
    /**
     * Every failure except an oversized request uses this status.
     */
    public static final int ERR_NO_ANSWER = -3;

    private static final Gson GSON = new Gson();

    /**
     * What a KOA announced when it connected. HELLOS is keyed by the player it
     * arrived on.
     */
    public record Hello(boolean alive, String name, String appearanceId, String uiLang, String modVersion) {}

    /** A fake owner: a companion with no KOA of its own, thinking through its proxy's KOA. */
    public record Fake(String friendName, String companionName, UUID proxy, String look) {}

    /**
     * What a finished request hands back. With a negative status the body is
     * an explanation, not a reply.
     */
    @FunctionalInterface
    private interface Done {
        void accept(int status, String body);
    }

    /**
     * HELLOS, FAKES and SEATED are concurrent maps, so the accessors can read them from any
     * thread.
     */
    private static final Map<UUID, Hello> HELLOS = new ConcurrentHashMap<>();

    /** fake owner UUID -> Fake. */
    private static final Map<UUID, Fake> FAKES = new ConcurrentHashMap<>();

    private static final Set<UUID> SEATED = ConcurrentHashMap.newKeySet();

    /** Server-thread state -- no locks, no visibility juggling. */
    private static final class Pending {
        final UUID owner;
        final String method;
        final String path;
        final String body;
        final Duration timeout;
        final Done done;
        final long createdMs = System.currentTimeMillis();

        int id;
        @Nullable UUID carrier;
        long deadlineMs;
        @Nullable byte[][] pieces;
        int got;
        int status;

        Pending(UUID owner, String method, String path, String body, Duration timeout, Done done) {
            this.owner = owner;
            this.method = method;
            this.path = path;
            this.body = body;
            this.timeout = timeout;
            this.done = done;
        }
    }

    /**
     * SENT, WAITING and nextId are plain fields. They may only be touched on the server thread,
     * which includes chatInFlight.
     */
    private static final Map<Integer, Pending> SENT = new HashMap<>();
    private static final Map<UUID, ArrayDeque<Pending>> WAITING = new HashMap<>();
    private static int nextId = 1;
 
    // =========================================================================
    // Chat.
    // =========================================================================
 
    /**
     * Send a chat request for this companion's owner and hand back the parsed
     * Models.AIResponse.
     */
    public static void chatWithThinking(WhispersEntity entity, Models.ChatRequest req,
            Consumer<Models.AIResponse> onSuccess, Consumer<Throwable> onFailure) {
        MinecraftServer server = entity.level().getServer();
        UUID owner = entity.ownerId();
        if (server == null || owner == null) {
            onFailure.accept(new IllegalStateException("companion has no " + (server == null ? "server" : "owner")));
            return;
        }
        chatWithThinking(owner, entity, server, req, onSuccess, onFailure);
    }

    /**
     * Fill in the server-side facts of the request, send it to the owner's KOA,
     * and parse the reply. The entity, if given, is marked thinking meanwhile.
     */
    public static void chatWithThinking(UUID owner, @Nullable WhispersEntity entity, MinecraftServer server,
            Models.ChatRequest req, Consumer<Models.AIResponse> onSuccess, Consumer<Throwable> onFailure) {
        if (req.environment != null) {
            // The KOA keeps one memory per world; this is which one.
            req.environment.worldId = CompanionLedger.get(server).worldId();

            // MC's day time counts ticks, so this is how many days have passed.
            req.environment.day = (int) (server.overworld().getDayTime() / 24000L);
        }

        req.marriageState = CompanionData.of(server, owner).getMarriageState().name();

        // Names only: the KOA places a blueprint by reference. An empty
        // library is still sent.
        req.blueprints = BlueprintLibrary.catalogSummary();

        // What this companion has read off the other tables, and how far it has
        // read, so that a line is carried to the AI once.
        int heardUpTo = TableTalk.stamp(server, owner, req);
        
        if (entity != null) {
            // The flag is cleared in the callback, and the callback runs once on every outcome
            // that reaches finish or the early return in post.
            entity.setThinking(true);
        }

        post(owner, "POST", "/api/chat", GSON.toJson(req), CHAT_TIMEOUT, (status, body) -> {
            if (entity != null) {
                entity.setThinking(false);
            }

            // Only 200-299 count as success. Integer division also sends every negative error
            // here: -3 / 100 is 0.
            if (status / 100 != 2) {
                ZallaBex.LOGGER.warn("[Brain] chat failed: {}", describe(status, body));
                onFailure.accept(errorFor(status, body));
                return;
            }
            String trimmed = body == null ? "" : body.trim();
            // Anything that is not a JSON object is rejected before Gson sees it, including "null"
            // and arrays.
            if (!trimmed.startsWith("{")) {
                ZallaBex.LOGGER.warn("[Brain] chat returned non-object body: {}", body);
                onFailure.accept(new RuntimeException("non-JSON-object response"));
                return;
            }
            Models.AIResponse ai;
            try {
                ai = GSON.fromJson(trimmed, Models.AIResponse.class);
            } catch (Exception e) {
                ZallaBex.LOGGER.error("[Brain] chat response parse failed: {}", body, e);
                onFailure.accept(e);
                return;
            }
            if (ai == null) {
                onFailure.accept(new RuntimeException("empty chat response"));
                return;
            }
            
            // The table chain is taken from this request, not from the reply.
            ai.tableChain = req.tableChain;
            // The read mark advances only when the reply carried text. Otherwise the same table
            // lines are sent again on the next chat.
            if (ai.text != null && !ai.text.isEmpty()) {
                TableTalk.heard(owner, heardUpTo);
            }
            onSuccess.accept(ai);
        });
    }

    /**
     * Store an event in the owner's log. Fire and forget: a failure is only
     * logged.
     */
    public static void postEventLog(UUID owner, Models.EventLog event) {
        post(owner, "POST", "/api/event-log", GSON.toJson(event), DEFAULT_TIMEOUT, (status, body) -> {
            if (status / 100 != 2) {
                ZallaBex.LOGGER.warn("[Brain] event-log {} not stored: {}", event.kind, describe(status, body));
            }
        });
    }
    
    // =========================================================================
    // Funnels -- requests whose reply is parsed as JSON.
    // =========================================================================
 
    public static <T> void getJson(UUID owner, String path, Class<T> type,
            Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        // GET sends an empty body.
        post(owner, "GET", path, "", DEFAULT_TIMEOUT, (status, body) -> parseInto(status, body, type, onSuccess, onFailure));
    }

    public static <T> void postJson(UUID owner, String path, Object body, Class<T> type, Duration timeout,
            Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        post(owner, "POST", path, GSON.toJson(body), timeout, (status, resp) -> parseInto(status, resp, type, onSuccess, onFailure));
    }
 
    private static <T> void parseInto(int status, String body, Class<T> type,
            Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        if (status / 100 != 2) {
            onFailure.accept(errorFor(status, body));
            return;
        }
        T parsed;
        try {
            // Gson yields null for an empty body, and onSuccess then receives null.
            parsed = GSON.fromJson(body, type);
        } catch (Exception e) {
            onFailure.accept(e);
            return;
        }
        onSuccess.accept(parsed);
    }
    
    // =========================================================================
    // Accessors.
    // =========================================================================

    /**
     * Is this owner's KOA up right now? A fake owner asks its proxy's.
     */
    public static boolean koaAlive(@Nullable UUID owner) {
        if (owner == null) return false;
        Fake fake = FAKES.get(owner);
        // A fake owner has no hello of its own and is alive exactly when its proxy is.
        var h = HELLOS.get(fake != null ? fake.proxy() : owner);
        return h != null && h.alive();
    }

    public static boolean koaAlive(ServerPlayer player) {
        return koaAlive(player.getUUID());
    }
 
    /**
     * The player whose KOA carries this owner's requests: the owner, or the
     * proxy for a fake owner. null when there is no server, no owner, or that
     * player is not online.
     */
    @Nullable
    public static ServerPlayer deliverTo(@Nullable UUID owner) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || owner == null) {
            return null;
        }
        Fake fake = FAKES.get(owner);
        return server.getPlayerList().getPlayer(fake != null ? fake.proxy() : owner);
    }
 
    /** The last appearance id this owner's KOA announced for the companion. */
    public static String appearanceOf(@Nullable UUID owner) {
        if (owner == null) return "";
        Fake fake = FAKES.get(owner);
        // A fake's look comes from its record, never from a hello.
        if (fake != null) return fake.look();
        var h = HELLOS.get(owner);
        return h == null ? "" : h.appearanceId();
    }
 
    /** The name this owner's KOA announced for the companion. */
    public static String ownerCompanionName(@Nullable UUID owner) {
        if (owner == null) return "";
        Fake fake = FAKES.get(owner);
        if (fake != null) return fake.companionName();
        var h = HELLOS.get(owner);
        return h == null ? "" : h.name();
    }
 
    /** For logs and speech -- never for lookups; lookups stay UUID-keyed. */
    public static String ownerName(@Nullable UUID owner) {
        if (owner == null) return "nobody";
        Fake fake = FAKES.get(owner);
        if (fake != null) return fake.friendName();
        ServerPlayer player = deliverTo(owner);
        // When the owner is offline the name falls back to the UUID string.
        return player != null ? player.getGameProfile().getName() : owner.toString();
    }
 
    /**
     * Is there a chat already in flight for this owner -- sent, or queued
     * behind a KOA that has not said hello yet?
     */
    public static boolean chatInFlight(UUID owner) {
        for (Pending p : SENT.values()) {
            if (owner.equals(p.owner) && "/api/chat".equals(p.path)) {
                return true;
            }
        }
        ArrayDeque<Pending> waiting = WAITING.get(owner);
        if (waiting != null) {
            for (Pending p : waiting) {
                if ("/api/chat".equals(p.path)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    // =========================================================================
    // Fakes.
    // =========================================================================
     
    public static boolean isFake(@Nullable UUID owner) {
        return owner != null && FAKES.containsKey(owner);
    }
 
    @Nullable
    public static Fake fake(UUID owner) {
        return FAKES.get(owner);
    }
 
    /**
     * Derived from "fake:" + friendName rather than stored: the same friend gets
     * the same id every time.
     */
    public static UUID fakeId(String friendName) {
        return UUID.nameUUIDFromBytes(("fake:" + friendName).getBytes(StandardCharsets.UTF_8));
    }

    /** Every fake owner this player thinks for. */
    public static List<UUID> fakesProxiedBy(UUID player) {
        List<UUID> out = new ArrayList<>();
        for (var e : FAKES.entrySet()) {
            if (e.getValue().proxy().equals(player)) out.add(e.getKey());
        }
        return out;
    }
 
    public static List<UUID> fakeOwners() {
        return new ArrayList<>(FAKES.keySet());
    }
 
    /**
     * Create a fake owner and seat it on the table immediately.
     *
     * A fake has no KOA to say hello, so it cannot wait for onHello the way a
     * real owner does -- which is why this seats it by hand.
     *
     * false if the id is already taken.
     */
    public static boolean addFake(UUID id, String friendName, String companionName, ServerPlayer proxy, String look) {
        if (FAKES.containsKey(id)) {
            return false;
        }
        // A null look is stored as "".
        FAKES.put(id, new Fake(friendName, companionName, proxy.getUUID(), look == null ? "" : look));
        // The fake is seated on the table without being added to SEATED.
        TableTalk.seat(id);
        ZallaBex.LOGGER.info("[Brain] fake owner {} ({}'s companion {}) thinks through {}, look '{}'",
                friendName, friendName, companionName, proxy.getGameProfile().getName(), look);
        return true;
    }

    public static void removeFake(UUID id) {
        Fake gone = FAKES.remove(id);
        if (gone == null) {
            return;
        }
        // The seat and table are forgotten first, then every sent or queued request of the fake
        // fails with ERR_NO_ANSWER.
        SEATED.remove(id);
        TableTalk.forget(id);
        failAllOf(id, "fake owner left");
        ZallaBex.LOGGER.info("[Brain] fake owner {} left", gone.friendName());
    }

    // =========================================================================
    // Hello / ready -- who is home.
    // =========================================================================

    private static String clip(@Nullable String s, int max) {
        if (s == null) return "";
        s = s.strip();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * A KOA has said hello.
     *
     * A KOA that reports itself down is recorded and the presence is told;
     * what only a living owner gets (the claim, the seat, the song) follows
     * when it says hello alive.
     */
    public static void onHello(ServerPlayer player, HelloPayload p) {
        UUID id = player.getUUID();
        // A look that is not ten hex digits is not a look, and the entity must
        // not learn one.
        String look = WhispersEntity.cleanLook(p.appearanceId());
        if (!look.equals(p.appearanceId() == null ? "" : p.appearanceId())) {
            ZallaBex.LOGGER.warn("[Brain] Hello from {} carried a look id that is not 10 hex digits; dropped",
                    player.getGameProfile().getName());
        }
        // Each field is stripped, turned into "" when null, and cut to 64, 16 and 32 characters
        // respectively.
        Hello h = new Hello(
            p.koaAlive(),
            clip(p.name(), 64),
            look,
            clip(p.uiLang(), 16),
            clip(p.modVersion(), 32));
        // The previous hello is kept so that a down-to-alive change can be told apart from a
        // repeat.
        Hello before = HELLOS.put(id, h);

        ZallaBex.LOGGER.info("[Brain] Hello from {}: koa={} name={} look={} lang={} mod={}",
                player.getGameProfile().getName(), h.alive() ? "alive" : "down",
                h.name(), h.appearanceId(), h.uiLang(), h.modVersion());

        MinecraftServer server = player.getServer();
        // The hello is recorded even when no server is reachable from the player.
        if (server == null) return;

        // A down hello stays in HELLOS with alive=false. New requests then queue until the grace
        // period runs out, and nothing is flushed here.
        if (!h.alive()) {
            CompanionPresence.onOwnerKoaDown(player);
            return;
        }

        // Only a dedicated server or the singleplayer owner may adopt a
        // companion the ledger holds for someone else.
        boolean mayAdopt = server.isDedicatedServer() || server.isSingleplayerOwner(player.getGameProfile());
        CompanionLedger.get(server).claim(id, player.getGameProfile().getName(), mayAdopt);

        if (!h.name().isEmpty()) {
            CompanionPresence.noteName(server, id, h.name());
        }
        CompanionPresence.noteAppearance(server, id, h.appearanceId());

        // The first hello seats the owner; a later one is not this.
        if (SEATED.add(id)) {
            TableTalk.seat(id);
            CompanionPresence.onOwnerReady(player);
            SongRegistry.onOwnerReady(player);
        } else if (before != null && !before.alive()) {
            // The KOA was down, now it is up again.
            CompanionPresence.onOwnerBack(player);
        }

        // Requests that waited for this hello go out now.
        flushWaiting(server, id);
        // A fake's requests queue under its own id -- flush those too.
        for (UUID fake : fakesProxiedBy(id)) {
            flushWaiting(server, fake);
        }
    }

    /**
     * Forget a leaving owner, and fail every request of theirs and of the
     * fakes they were proxying.
     */
    public static void forget(ServerPlayer player) {
        UUID id = player.getUUID();
        HELLOS.remove(id);
        SEATED.remove(id);
        TableTalk.forget(id);

        failAllOf(id, "owner left before answering");
        // Nobody is left to think for the fakes this player was carrying.
        for (UUID fake : fakesProxiedBy(id)) {
            TableTalk.forget(fake);
            // The fakes stay in FAKES. Only their table state and requests go.
            failAllOf(fake, "the player lending this fake owner a brain left");
        }

        ZallaBex.LOGGER.info("[Brain] {} left", player.getGameProfile().getName());
    }

    private static void failAllOf(UUID owner, String why) {
        List<Pending> orphaned = new ArrayList<>();
        // Matches are collected first and finished afterwards. A callback that touches SENT
        // therefore cannot break this iterator.
        for (var it = SENT.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            if (owner.equals(p.owner)) {
                it.remove();
                orphaned.add(p);
            }
        }
        ArrayDeque<Pending> waiting = WAITING.remove(owner);
        if (waiting != null) {
            orphaned.addAll(waiting);
        }
        for (Pending p : orphaned) {
            finish(p, ERR_NO_ANSWER, why);
        }
    }

    // =========================================================================
    // Going out.
    // =========================================================================

    /**
     * Send this request to the owner's KOA -- or their proxy's, for a fake.
     * The answer arrives on done, on the server thread, as (status, body): an
     * HTTP status and the reply, or a negative status and an explanation.
     *
     * Callable from any thread; the dispatch happens on server.execute.
     */
    private static void post(@Nullable UUID owner, String method, String path, String body, Duration timeout, Done done) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || owner == null) {
            ZallaBex.LOGGER.warn("[Brain] {} {} with no {}, dropped", method, path, server == null ? "server running" : "owner");
            // On this path done runs right here on the caller's thread, not via server.execute.
            done.accept(ERR_NO_ANSWER, server == null ? "no server" : "no owner");
            return;
        }
        Pending p = new Pending(owner, method, path, body == null ? "" : body, timeout, done);
        // Dispatch runs on the server thread.
        server.execute(() -> dispatch(server, p));
    }

    /** Server thread: send it now, or queue it behind the hello it is waiting for. */
    private static void dispatch(MinecraftServer server, Pending p) {
        long now = System.currentTimeMillis();

        // An owner who is offline fails at once rather than being queued.
        ServerPlayer player = deliverTo(p.owner);
        if (player == null) {
            finish(p, ERR_NO_ANSWER, "the owner is not online");
            return;
        }

        // For a fake owner this checks the proxy's hello, but the request queues under the fake's
        // own id. That is why onHello flushes the fakes' queues separately.
        if (!koaAlive(p.owner)) {
            // The KOA has not said hello yet: queue the request for a while
            // instead of failing it.
            p.deadlineMs = now + Math.min(HELLO_GRACE_MS, p.timeout.toMillis());
            WAITING.computeIfAbsent(p.owner, k -> new ArrayDeque<>()).add(p);
            ZallaBex.LOGGER.info("[Brain] {} {} waits for {}'s KOA to say hello", p.method, p.path, ownerName(p.owner));
            return;
        }

        byte[] out = p.body.getBytes(StandardCharsets.UTF_8);
        // The cap is on UTF-8 bytes, not characters.
        if (out.length > MAX_THINK_BYTES) {
            ZallaBex.LOGGER.warn("[Brain] {} {} is {} bytes, over the bridge cap of {}; not sent", p.method, p.path, out.length, MAX_THINK_BYTES);
            finish(p, ERR_TOO_LARGE, "request too large for the bridge");
            return;
        }

        // The id is assigned only when the request is actually sent. Requests that fail or queue
        // before this point keep id 0, which is what finish logs for them.
        int id = p.id = nextId++;

        SENT.put(id, p);

        // Only the carrier may answer; the sweeper fails the request past the
        // deadline.
        p.carrier = player.getUUID();
        // The deadline counts from the actual send. A request that first waited for a hello can
        // therefore live up to about grace + timeout + slack in total: for a chat, 20 + 120 + 10 =
        // 150 s.
        p.deadlineMs = now + p.timeout.toMillis() + ANSWER_SLACK_MS;

        // The KOA is told whole seconds, truncated, with a floor of 1. A 1.5 s timeout becomes 1
        // and a 300 ms timeout becomes 1.
        int timeoutSec = (int) Math.max(1, p.timeout.toSeconds());
        PacketDistributor.sendToPlayer(player, new ThinkPayload(id, p.method, p.path, timeoutSec, p.body));

        ZallaBex.LOGGER.info("[Brain] -> {} {} {} (#{} to {}{})",
                p.method, p.path, kb(out.length), id, player.getGameProfile().getName(),
                p.carrier.equals(p.owner) ? "" : " for " + ownerName(p.owner));
    }

    private static void flushWaiting(MinecraftServer server, UUID owner) {
        // The queue is removed before dispatching. This lets dispatch re-queue a request into a
        // fresh deque if the KOA is down again, without changing the deque being iterated.
        ArrayDeque<Pending> waiting = WAITING.remove(owner);
        if (waiting == null) return;
        for (Pending p : waiting) {
            dispatch(server, p);
        }
    }

    // =========================================================================
    // Coming back in.
    // =========================================================================

    /**
     * One piece of a reply. It is accepted only from the player the request
     * was sent to, and only if it fits the pieces already received.
     */
    public static void onThought(ServerPlayer sender, ThoughtPayload t) {
        Pending p = SENT.get(t.reqId());
        if (p == null) {
            // Already answered, timed out, or never ours.
            ZallaBex.LOGGER.info("[Brain] Thought #{} from {} has no request waiting (late or unknown), dropped", t.reqId(), sender.getGameProfile().getName());
            return;
        }
        // The carrier is fixed at send time. A thought from any other player, even the owner of a
        // fake, is ignored.
        if (!sender.getUUID().equals(p.carrier)) {
            // A thought is valid only from the player it was sent to.
            ZallaBex.LOGGER.warn("[Brain] Thought #{} came from {}, not the player it was sent to; dropped", t.reqId(), sender.getGameProfile().getName());
            return;
        }

        int total = t.total();
        // A piece is accepted only when total lies in 1..MAX_PIECES, idx lies in 0..total-1 and,
        // after the first piece, total matches the array already made and that slot is still
        // empty. A repeated idx therefore fails the whole request instead of being counted twice.
        boolean malformed = total < 1 || total > MAX_PIECES
                || t.idx() < 0 || t.idx() >= total
                || (p.pieces != null && (p.pieces.length != total || p.pieces[t.idx()] != null));
        if (malformed) {
            // The request leaves SENT before finish, so any later pieces for this id are dropped
            // as unknown.
            SENT.remove(p.id);
            ZallaBex.LOGGER.warn("[Brain] Thought #{} piece {}/{} does not fit; request failed", t.reqId(), t.idx(), total);
            finish(p, ERR_NO_ANSWER, "malformed answer");
            return;
        }

        if (p.pieces == null) {
            p.pieces = new byte[total][];
            // The status is taken from whichever piece arrives first, not necessarily idx 0. The
            // statuses on later pieces are never read.
            p.status = t.status();
        }
        p.pieces[t.idx()] = t.chunk();
        p.got++;
        // got counts distinct slots only, because duplicates were rejected above. With total = 3,
        // the reply completes on the third accepted piece, in any order.
        if (p.got < total) return;

        // Last piece or only piece: assemble the raw bytes, THEN decode --
        // never concatenate decoded strings, a piece can end mid-character.
        SENT.remove(p.id);
        int size = 0;
        for (byte[] piece : p.pieces) size += piece.length;
        byte[] all = new byte[size];
        int at = 0;
        for (byte[] piece : p.pieces) {
            System.arraycopy(piece, 0, all, at, piece.length);
            at += piece.length;
        }
        // Decoding only after joining keeps split characters intact. A 3-byte UTF-8 character cut
        // 1+2 across two pieces would turn into replacement characters if each piece were decoded
        // on its own.
        finish(p, p.status, new String(all, StandardCharsets.UTF_8));
    }

    /** The one way out. */
    private static void finish(Pending p, int status, String body) {
        // The time is measured from creation, so it includes any wait for a hello.
        double secs = (System.currentTimeMillis() - p.createdMs) / 1000.0;
        if (status >= 0) {
            ZallaBex.LOGGER.info("[Brain] <- {} {} {} in {} piece(s), {}s (#{})",
                    status, p.path, kb(body.getBytes(StandardCharsets.UTF_8).length),
                    p.pieces == null ? 0 : p.pieces.length, String.format("%.1f", secs), p.id);
        } else {
            ZallaBex.LOGGER.warn("[Brain] {} {} for {} got no answer after {}s: {}",
                    p.method, p.path, ownerName(p.owner), String.format("%.1f", secs), body);
        }
        // A throwing callback is logged and swallowed, so the sweep or failAllOf loop finishes the
        // remaining requests.
        try {
            p.done.accept(status, body);
        } catch (Exception e) {
            ZallaBex.LOGGER.error("[Brain] callback for {} {} threw", p.method, p.path, e);
        }
    }

    // =========================================================================
    // Timeouts and shutdown.
    // =========================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The sweep runs every 20 ticks, about once a second at the normal 20 ticks per second. A
        // request can outlive its deadline by up to one sweep.
        if (event.getServer().getTickCount() % SWEEP_INTERVAL_TICKS != 0) return;
        long now = System.currentTimeMillis();

        if (!SENT.isEmpty()) {
            List<Pending> late = new ArrayList<>();
            for (var it = SENT.values().iterator(); it.hasNext(); ) {
                Pending p = it.next();
                if (now > p.deadlineMs) {
                    it.remove();
                    late.add(p);
                }
            }
            for (Pending p : late) {
                finish(p, ERR_NO_ANSWER, "no Thought within the timeout");
            }
        }

        if (!WAITING.isEmpty()) {
            List<Pending> late = new ArrayList<>();
            for (var qit = WAITING.values().iterator(); qit.hasNext(); ) {
                ArrayDeque<Pending> q = qit.next();
                for (var it = q.iterator(); it.hasNext(); ) {
                    Pending p = it.next();
                    if (now > p.deadlineMs) {
                        it.remove();
                        late.add(p);
                    }
                }
                // Emptied queues are dropped so that WAITING.isEmpty() and chatInFlight stay
                // accurate.
                if (q.isEmpty()) qit.remove();
            }
            for (Pending p : late) {
                finish(p, ERR_NO_ANSWER, "no KOA said hello (is the panel open?)");
            }
        }
    }

    /**
    * End of server life: everything in flight is dropped unanswered and all
    * state is reset.
    */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        int dropped = SENT.size();
        for (ArrayDeque<Pending> q : WAITING.values()) dropped += q.size();
        if (dropped > 0) {
            ZallaBex.LOGGER.info("[Brain] server stopped with {} request(s) unanswered", dropped);
        }
        // Requests dropped here never have their done called.
        SENT.clear();
        WAITING.clear();
        HELLOS.clear();
        FAKES.clear();
        SEATED.clear();
        // Ids restart at 1 for the next server run.
        nextId = 1;
    }

    // =========================================================================
    // Self-test.
    // =========================================================================

    /**
     * Round-trips each payload codec with realistic sizes, then sends one real
     * request to the KOA's /health.
     */
    public static void selfTest(ServerPlayer player, Consumer<String> report) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        int[] size = new int[1];
        try {
            // This is 300,000 characters of 3-byte UTF-8, about 900,000 bytes, just under
            // MAX_THINK_BYTES.
            ThinkPayload think = new ThinkPayload(7, "POST", "/api/chat", 120, "测试".repeat(150_000));
            ThinkPayload thinkBack = roundTrip(server, ThinkPayload.STREAM_CODEC, think, size);
            report.accept("think " + kb(size[0]) + (think.equals(thinkBack) ? " ok" : " MISMATCH"));

            byte[] chunk = new byte[30_000];
            ThreadLocalRandom.current().nextBytes(chunk);
            ThoughtPayload thought = new ThoughtPayload(7, 200, 2, 3, chunk);
            ThoughtPayload thoughtBack = roundTrip(server, ThoughtPayload.STREAM_CODEC, thought, size);
            boolean same = thoughtBack.reqId() == 7 && thoughtBack.status() == 200
                    && thoughtBack.idx() == 2 && thoughtBack.total() == 3
                    && Arrays.equals(chunk, thoughtBack.chunk());
            // Leaves 64 bytes of headroom under the 32767-byte packet limit.
            boolean fits = size[0] + 64 <= 32767;
            // TOO BIG is reported only when the round trip itself matched.
            report.accept("thought " + size[0] + " B of 32767" + (same && fits ? " ok" : same ? " TOO BIG" : " MISMATCH"));

            HelloPayload hello = new HelloPayload(true, "名字 name", "a1b2c3d4e5", "zh", "1.3.0");
            HelloPayload helloBack = roundTrip(server, HelloPayload.STREAM_CODEC, hello, size);
            report.accept("hello " + size[0] + " B" + (hello.equals(helloBack) ? " ok" : " MISMATCH"));
        } catch (Exception e) {
            ZallaBex.LOGGER.error("[Brain] codec self-test threw", e);
            report.accept("codec self-test threw: " + e);
        }

        long started = System.currentTimeMillis();
        UUID owner = player.getUUID();
        // This goes through the normal path. Without a hello it waits the full 5 s, then reports
        // the no-answer explanation.
        post(owner, "GET", "/health", "", Duration.ofSeconds(5), (status, body) ->
                report.accept("KOA /health -> " + describe(status, body) + " in "
                        + (System.currentTimeMillis() - started) + " ms"
                        + (koaAlive(owner) ? ""
                                : " (your KOA has not said hello)")));
    }

    private static <T> T roundTrip(MinecraftServer server, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value, int[] size) {
        var buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), server.registryAccess());
        try {
            codec.encode(buf, value);
            // The size is read before decode consumes the buffer.
            size[0] = buf.readableBytes();
            return codec.decode(buf);
        } finally {
            // The buffer is released even when encode or decode throws.
            buf.release();
        }
    }

    // =========================================================================
    // Small things.
    // =========================================================================

    /**
     * The exception for a failed request: an IOException for no answer, else
     * the HTTP status plus the reply's "error" field if it has one.
     */
    private static Throwable errorFor(int status, String body) {
        if (status < 0) {
            // A negative status carries an explanation, not a reply, so it becomes an IOException
            // with that text.
            return new IOException(body);
        }
        String detail = "";
        try {
            // A non-object body throws here, and so does an "error" that is not a primitive. Both
            // just leave detail empty.
            JsonObject o = GSON.fromJson(body, JsonObject.class);
            if (o != null && o.has("error")) {
                detail = ": " + o.get("error").getAsString();
            }
        } catch (Exception ignored) {
            // Not a JSON object with a readable error; no detail.
        }
        return new RuntimeException("HTTP " + status + detail);
    }

    private static String describe(int status, String body) {
        return status < 0 ? body : "HTTP " + status;
    }

    private static String kb(int bytes) {
        // 1023 gives "1023 B", and 1536 gives "1.5 KB".
        return bytes < 1024 ? bytes + " B" : String.format("%.1f KB", bytes / 1024.0);
    }
}
