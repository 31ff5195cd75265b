package com.zallabex.client;

import com.google.gson.Gson;
import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersRenderer;
import com.zallabex.net.WhispersHttp;
import com.zallabex.net.packets.HelloPayload;
import com.zallabex.net.packets.ThinkPayload;
import com.zallabex.net.packets.ThoughtPayload;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of the Brain bridge. It tells the server whether the local KOA daemon is up, by saying Hello with the
 * companion's name, look and language as read from the daemon's {@code companion-config}. The daemon's {@code /health} is
 * probed every couple of seconds until it answers, then every ten; three failed probes in a row tell the server it is down.
 * The Hello is only sent to servers that have the bridge channel.<p>
 * The server never runs models itself: it sends a Think, we pass the request on to the daemon, and the answer goes back to
 * the server in chunks on the same channel. Only a fixed set of bridge paths is passed on.
 */
@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class BrainClient {

    private BrainClient() {
    }

    /** How long after joining the daemon gets its first probe, in ticks. */
    private static final int FIRST_PROBE_TICKS = 40;
    /** How often to knock while the daemon is not yet heard from. */
    private static final int PROBE_FAST_TICKS = 40;
    /** How often to knock after it answered: near-quiet, but enough to notice a daemon dying in the middle of an empty world. */
    private static final int PROBE_STEADY_TICKS = 200;
    /** How many probes in a row must fail before the server is told it is down too. A little hysteresis: a dropped connection is not an outage. */
    private static final int DOWN_AFTER_FAILS = 3;

    /** The ceiling on bridge answers. Above it an answer is reported as too large instead of being streamed to the server. */
    private static final int MAX_REPLY_BYTES = 4 * 1024 * 1024;

    /**
     * What the server was last told in this session; UNKNOWN means no Hello has gone out since the
     * last join or quit.
     */
    private enum Koa {UNKNOWN, ALIVE, DOWN}

    private static Koa told = Koa.UNKNOWN;
    private static int ticks;
    private static int nextProbeAt = FIRST_PROBE_TICKS;
    private static int fails;
    /**
     * True from the start of a health check until probeDone runs, which for a live daemon is only
     * after the companion-config answer has arrived; no second probe starts meanwhile.
     */
    private static boolean probing;
    /** Bumped at every join and quit: a probe already in flight from a world we have left must not speak to the next one. */
    private static int session;
    private static boolean warnedNoChannel;
    private static boolean warnedNoConfig;
    private static boolean hintShown;
    /** What the server last heard, as {@link #helloKey} built it. While the daemon stays up and nothing changed, the server already knows, so no new Hello is sent. */
    private static String lastHello = "";

    /** The bridge paths the server may ask for; everything else is refused. Every allowed request goes to our local daemon. */
    private static final Set<String> POST_ALLOWED =
            Set.of("/api/chat", "/api/event-log", "/api/songs/compose", "/api/songs/answer");
    private static final Set<String> GET_ALLOWED =
            Set.of("/health", "/api/goals", "/api/songs");
    /**
     * One path segment only, since the class has no slash. It would match "..", but allowed()
     * rejects that before this pattern is tried.
     */
    private static final Pattern SONG_DETAIL = Pattern.compile("/api/songs/[A-Za-z0-9%._~-]+");
    private static final Gson GSON = new Gson();

    /** The fields read from the daemon's companion-config; only what the server is told in the Hello. */
    private static final class CompanionConfig {
        String displayName;
        String charName;
        String uiLang;
        String appearanceId;
    }

    /** Entering a server starts everything we think we know afresh. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        reset();
    }

    /** No server may inherit what we learned in another one. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /** A new connection is a new conversation: every server hears the Hello again. */
    private static void reset() {
        session++;
        WhispersRenderer.forgetLooks();
        told = Koa.UNKNOWN;
        ticks = 0;
        nextProbeAt = FIRST_PROBE_TICKS;
        fails = 0;
        probing = false;
        warnedNoChannel = false;
        warnedNoConfig = false;
        hintShown = false;
        lastHello = "";
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        var conn = mc.getConnection();
        if (mc.player == null || conn == null) {
            return;
        }
        // Ticks count only while connected with a player, and every probe time is measured on this
        // counter.
        ticks++;
        if (probing || ticks < nextProbeAt) {
            return;
        }
        // No channel, no Hello: the server would not know the payload. One warning per session instead of one per probe window.
        if (!conn.hasChannel(HelloPayload.TYPE)) {
            if (!warnedNoChannel) {
                warnedNoChannel = true;
                ZallaBex.LOGGER.warn("[Brain] this server does not run the KoaMC bridge; not saying hello");
            }
            nextProbeAt = ticks + PROBE_STEADY_TICKS;
            return;
        }
        probing = true;
        // The session is captured here, so answers that arrive after a quit or rejoin are dropped.
        // Both callbacks move onto the game thread, where all of this static state lives.
        final int s = session;
        WhispersHttp.healthCheck(
                () -> mc.execute(() -> { if (s == session) onKoaUp(s); }),
                err -> mc.execute(() -> { if (s == session) onKoaDown(); }));
    }

    /**
     * The fail counter resets on any answer. Probing stays true until the config request below
     * finishes.
     */
    private static void onKoaUp(int s) {
        fails = 0;
        WhispersHttp.request("GET", "/api/companion-config", null, Duration.ofSeconds(5), (status, body) ->
                Minecraft.getInstance().execute(() -> {
                    if (s != session) return;
                    CompanionConfig cfg = null;
                    // A non-2xx status, a parse failure or an empty body (which Gson reads as
                    // null) all leave cfg null. A first Hello still goes out, with empty name,
                    // look and language.
                    if (status / 100 == 2) {
                        try {
                            cfg = GSON.fromJson(body, CompanionConfig.class);
                        } catch (Exception e) {
                            ZallaBex.LOGGER.warn("[Brain] companion-config unreadable: {}", e.getMessage());
                        }
                    } else if (!warnedNoConfig) {
                        warnedNoConfig = true;
                        ZallaBex.LOGGER.warn("[Brain] companion-config answered {} (older KOA server?); saying hello without a name", status);
                    }
                    // Say Hello when the server has not yet heard we are alive, or when the name, look or language changed.
                    if (told != Koa.ALIVE || (cfg != null && !helloKey(cfg).equals(lastHello))) {
                        sendHello(true, cfg);
                    }
                    probeDone();
                }));
    }

    /** What a Hello carries, as one string, so an unchanged one is not sent again. */
    private static String helloKey(CompanionConfig cfg) {
        // Null fields appear as "null", the same way every time, so the keys still compare. For
        // example, name "Rin", no look and "en" give "Rin|null|en". The key always has two bars,
        // so it never equals the cleared "", and a cleared lastHello forces the next Hello.
        return nameOf(cfg) + "|" + cfg.appearanceId + "|" + cfg.uiLang;
    }

    /** The display name, if the player gave one; otherwise the character's name, or nothing at all. */
    private static String nameOf(CompanionConfig cfg) {
        // An empty display name falls back to the character's name, and an empty character name is
        // returned as it is.
        return cfg.displayName != null && !cfg.displayName.isEmpty() ? cfg.displayName
                : cfg.charName != null ? cfg.charName : "";
    }

    private static void onKoaDown() {
        fails++;
        // The down Hello goes out once per run of failures. Counting goes on past three until an
        // answer resets it.
        if (told != Koa.DOWN && fails >= DOWN_AFTER_FAILS) {
            sendHello(false, null);
        }
        probeDone();
    }

    private static void probeDone() {
        probing = false;
        // The interval follows what the server was told, not the last probe. After ALIVE, three
        // failures take 3 × 200 = 600 ticks to report; after DOWN or before any Hello, the daemon
        // is probed every 40 ticks.
        nextProbeAt = ticks + (told == Koa.ALIVE ? PROBE_STEADY_TICKS : PROBE_FAST_TICKS);
    }

    private static void sendHello(boolean alive, CompanionConfig cfg) {
        Minecraft mc = Minecraft.getInstance();
        // With no connection, nothing changes, so the next probe tries again.
        if (mc.getConnection() == null) {
            return;
        }
        String name = cfg != null ? nameOf(cfg) : "";
        // A down Hello, or one without a config, clears the key, so the next live config is always
        // announced.
        lastHello = alive && cfg != null ? helloKey(cfg) : "";
        String look = cfg != null && cfg.appearanceId != null ? cfg.appearanceId : "";
        String lang = cfg != null && cfg.uiLang != null ? cfg.uiLang : "";
        PacketDistributor.sendToServer(new HelloPayload(alive, name, look, lang, modVersion()));
        told = alive ? Koa.ALIVE : Koa.DOWN;
        ZallaBex.LOGGER.info("[Brain] Hello sent: koa={}", alive ? "alive" : "down");
        if (!alive && !hintShown && mc.player != null) {
            hintShown = true;
            mc.player.displayClientMessage(Component.translatable("zallabex.presence.no_koa"), false);
        }
    }

    /**
     * Falls back to "?" when the mod container is not found.
     */
    private static String modVersion() {
        return ModList.get().getModContainerById("zallabex")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /** A thought from the server: check it is a path the bridge is allowed, hand it to the daemon, send back what came — or what did not. */
    public static void onThink(ThinkPayload p) {
        // A refused request still gets an answer: status 403, empty body, one chunk.
        if (!allowed(p.method(), p.path())) {
            ZallaBex.LOGGER.warn("[Brain] refused Think {} {} from the server: not a bridge path", p.method(), p.path());
            answer(p.reqId(), 403, "");
            return;
        }
        final int s = session;
        // A timeout of zero or less becomes one second.
        Duration timeout = Duration.ofSeconds(Math.max(1, p.timeoutSec()));
        WhispersHttp.request(p.method(), p.path(), p.body(), timeout, (status, body) ->
                Minecraft.getInstance().execute(() -> {
                    if (s == session) answer(p.reqId(), status, body);
                }));
    }

    static boolean allowed(String method, String path) {
        // Queries, fragments, backslashes and ".." anywhere are refused before the exact lookups.
        // Method names are matched case-sensitively, and a null method is refused.
        if (path == null || !path.startsWith("/") || path.contains("..")
                || path.contains("?") || path.contains("#") || path.contains("\\")) {
            return false;
        }
        if ("POST".equals(method)) {
            return POST_ALLOWED.contains(path);
        }
        if ("GET".equals(method)) {
            return GET_ALLOWED.contains(path) || SONG_DETAIL.matcher(path).matches();
        }
        return false;
    }

    private static void answer(int reqId, int status, String body) {
        // We had left before the daemon answered: there is no server to answer anymore.
        if (Minecraft.getInstance().getConnection() == null) return;
        // A null body is sent as one empty chunk.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // The cap is on UTF-8 bytes, not characters.
        if (bytes.length > MAX_REPLY_BYTES) {
            ZallaBex.LOGGER.warn("[Brain] answer to #{} is {} bytes, over the bridge cap; reported as too large", reqId, bytes.length);
            // Status -2 marks an answer too large to send.
            PacketDistributor.sendToServer(new ThoughtPayload(reqId, -2, 0, 1, new byte[0]));
            return;
        }
        // For example, 65,000 bytes give 3 chunks: 0–30,000, 30,000–60,000 and 60,000–65,000. An
        // empty body gives one empty chunk, and the 4 MiB cap gives at most 140 chunks.
        int chunk = 30000;
        int total = Math.max(1, (bytes.length + chunk - 1) / chunk);
        for (int i = 0; i < total; i++) {
            int from = i * chunk;
            int to = Math.min(bytes.length, from + chunk);
            PacketDistributor.sendToServer(new ThoughtPayload(reqId, status, i, total,
                    Arrays.copyOfRange(bytes, from, to)));
        }
    }
}
