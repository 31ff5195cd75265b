package com.zallabex.interaction;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.actions.KissGoal;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.net.packets.GestureKind;
import com.zallabex.net.packets.GesturePayload;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionPresence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Handles gesture packets from players: pats, body gestures toward their own companion, and gestures
 *  aimed at another player, which are turned into asks.
 */
public final class GestureRequests {

    private GestureRequests() {}

    /** Minimum ticks between two body gestures from the same player. */
    private static final long BODY_DEBOUNCE_TICKS = 10;

    /** Minimum ticks between two model calls for the same player. */
    private static final long MODEL_COOLDOWN_TICKS = 300;

    /** Gestures reach her within 16 blocks. */
    private static final double REACH_SQ = 16.0 * 16.0;

    /**
     * Keyed by player UUID. LAST_MODEL is shared by body gestures and pat bursts, so one cooldown
     * covers both.
     */
    private static final Map<UUID, Long> LAST_BODY = new HashMap<>();
    private static final Map<UUID, Long> LAST_MODEL = new HashMap<>();

    /** Pats are counted into a burst, which is told to the model once no pat has come for this long. */
    private static final long PAT_QUIET_TICKS = 20;
    /**
     * A burst lives here until it has been quiet for PAT_QUIET_TICKS.
     */
    private static final Map<UUID, PatBurst> PATS = new HashMap<>();

    private static final class PatBurst {
        int count;
        long lastTick;
    }

    public static void reset() {
        LAST_BODY.clear();
        LAST_MODEL.clear();
        PATS.clear();
    }

    public static void handle(ServerPlayer player, GesturePayload payload) {
        GestureKind kind = GestureKind.fromOrdinal(payload.gesture());
        // An unknown ordinal is dropped.
        if (kind == null) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // PAT is routed by its target, before everything else.
        if (kind == GestureKind.PAT) {
            // Because PAT returns here, a pat aimed at a player reaches onPat and is ignored
            // there.
            onPat(player, payload.targetId(), server.getTickCount());
            return;
        }

        // Aimed at another player: RELEASE ends a bond, anything else is an ask.
        Entity aimed = payload.targetId() >= 0 ? player.serverLevel().getEntity(payload.targetId()) : null;
        if (aimed instanceof ServerPlayer other && other != player) {
            if (kind == GestureKind.RELEASE) {
                // RELEASE aimed at a player ends bonds only. It does not release the companion.
                PlayerBonds.end(player);
            } else {
                GestureInvites.ask(player, other, kind);
            }
            return;
        }

        // Aiming at nothing, or at any entity that is neither a player nor a companion, falls
        // through to the player's own companion.
        WhispersEntity companion = CompanionPresence.of(player);
        if (companion == null) {
            player.displayClientMessage(Component.translatable("zallabex.gesture.away"), true);
            return;
        }
        // Gestures only go to the player's own companion.
        if (aimed instanceof WhispersEntity && aimed != companion) {
            player.displayClientMessage(Component.translatable("zallabex.gesture.only_own"), true);
            return;
        }

        String who = player.getGameProfile().getName();

        // RELEASE returns before the range and commission checks, so it works from any distance
        // and during a commission.
        if (kind == GestureKind.RELEASE) {
            // The non-short-circuit | makes both run. With || a successful release would skip
            // ending the bond.
            boolean released = release(companion, player) | PlayerBonds.end(player);
            ZallaBex.LOGGER.info("[Gesture] {} let go: {}",
                    who, released ? "released" : "nothing held");
            return;
        }

        if (companion.level() != player.level() || companion.distanceToSqr(player) > REACH_SQ) {
            player.displayClientMessage(Component.translatable("zallabex.gesture.away"), true);
            return;
        }

        if (companion.isOnActiveCommission()) {
            player.displayClientMessage(Component.translatable("zallabex.gesture.busy"), true);
            return;
        }

        // RELEASE and PAT have returned above, so verbOf never reaches its throwing case here.
        ActionVerb verb = verbOf(kind);
        long now = server.getTickCount();

        UUID owner = player.getUUID();
        // A repeat is rejected before the debounce stamp, so it does not restart the debounce.
        if (alreadyIn(companion, player, verb)) return;
        if (now - LAST_BODY.getOrDefault(owner, -999L) < BODY_DEBOUNCE_TICKS) return;
        LAST_BODY.put(owner, now);

        // A gesture with her ends any bond the player has with another player.
        PlayerBonds.end(player);

        // Seated and within about a block, a kiss is a peck where she sits.
        if (companion.isSeated() && verb == ActionVerb.KISS && companion.distanceToSqr(player) <= 1.21) {
            // 1.21 is 1.1 squared: the peck needs her within 1.1 blocks.
            KissGoal.seatedPeck(companion, player);
        } else {
            // Replaces any pending action, including a non-gesture one.
            companion.setPendingAction(
                    PendingAction.of(verb, null, companion.level().getGameTime(), timeoutOf(verb)));
        }
        companion.getLookControl().setLookAt(player);
        ZallaBex.LOGGER.info("[Gesture] {} reached for her: {}", who, verb);

        // The gesture itself always happens; only the model call is rate-limited.
        if (now - LAST_MODEL.getOrDefault(owner, -999L) < MODEL_COOLDOWN_TICKS) {
            // LAST_MODEL is only stamped when the model is actually called.
            ZallaBex.LOGGER.info("[Gesture] model not called, within cooldown");
            return;
        }
        LAST_MODEL.put(owner, now);
        // A body gesture always counts as one.
        tellModel(player, companion, kind, now, 1);
    }

    // ---- Pats ----

    private static void onPat(ServerPlayer player, int targetId, long now) {
        Entity target = player.serverLevel().getEntity(targetId);
        // Only a companion target counts. Pats skip the range and commission checks.
        if (!(target instanceof WhispersEntity companion)) return;
        // Only the owner's pats count.
        if (!companion.isOwner(player)) {
            ZallaBex.LOGGER.info("[Gesture] {} patted someone else's companion; no reaction",
                    player.getGameProfile().getName());
            return;
        }
        companion.getLookControl().setLookAt(player);

        PatBurst burst = PATS.computeIfAbsent(player.getUUID(), u -> new PatBurst());
        if (burst.count == 0) {
            ZallaBex.LOGGER.info("[Gesture] {} patted her", player.getGameProfile().getName());
        }
        // The burst continues as long as pats keep arriving less than 20 ticks apart.
        burst.count++;
        burst.lastTick = now;
    }

    /** Tells the model about each pat burst that has gone quiet. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PATS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();

        for (Iterator<Map.Entry<UUID, PatBurst>> it = PATS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, PatBurst> e = it.next();
            PatBurst burst = e.getValue();
            // Example: the last pat at tick 100 makes the burst quiet at tick 120.
            if (now - burst.lastTick < PAT_QUIET_TICKS) continue;
            // Removed before the lookups, so a burst whose player left or whose companion is
            // absent is dropped.
            it.remove();

            UUID owner = e.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player == null) continue;
            WhispersEntity companion = CompanionPresence.of(player);
            if (companion == null) continue;

            // A burst inside the cooldown is discarded, not held until the cooldown ends.
            if (now - LAST_MODEL.getOrDefault(owner, -999L) < MODEL_COOLDOWN_TICKS) {
                ZallaBex.LOGGER.info("[Gesture] {} pat(s) merged, within cooldown", burst.count);
                continue;
            }
            LAST_MODEL.put(owner, now);
            tellModel(player, companion, GestureKind.PAT, now, burst.count);
        }
    }

    // ---- Cleanup ----

    /** Ends riding in either direction and any pending gesture verb.
     *  @return whether there was anything to end. */
    public static boolean release(WhispersEntity companion, ServerPlayer player) {
        boolean any = false;
        if (player.getVehicle() == companion) {
            player.stopRiding();
            any = true;
        }
        if (companion.getVehicle() == player) {
            companion.stopRiding();
            // Tell the player's client that its passenger list changed.
            player.connection.send(new ClientboundSetPassengersPacket(player));
            any = true;
        }
        PendingAction current = companion.getPendingAction();
        // Only gesture verbs are cleared. Other pending actions such as DEFEND stay.
        if (current != null && isGesture(current.verb())) {
            companion.setPendingAction(null);
            any = true;
        }
        return any;
    }

    // ---- Guards ----

    /** Whether she is already doing this gesture, judged by her pending verb or her current gesture id. */
    private static boolean alreadyIn(WhispersEntity companion, ServerPlayer player, ActionVerb verb) {
        PendingAction current = companion.getPendingAction();
        // Her gesture ids here are 1 for a hug, 4 for holding hands and 2 for a kiss. A carry is
        // the player riding her with gesture 0.
        if (current != null && current.verb() == verb) return true;
        int gesture = companion.getGesture();
        return switch (verb) {
            case HUG -> gesture == 1;
            case HOLD_HAND -> gesture == 4;
            case KISS -> gesture == 2;
            case CARRY -> player.getVehicle() == companion && gesture == 0;
            default -> false;
        };
    }

    private static boolean isGesture(ActionVerb verb) {
        return verb == ActionVerb.HUG || verb == ActionVerb.HOLD_HAND
                || verb == ActionVerb.KISS || verb == ActionVerb.CARRY;
    }

    private static ActionVerb verbOf(GestureKind kind) {
        return switch (kind) {
            case HUG -> ActionVerb.HUG;
            case HOLD_HAND -> ActionVerb.HOLD_HAND;
            case KISS -> ActionVerb.KISS;
            case CARRY -> ActionVerb.CARRY;
            // Both are handled before verbOf is called in handle.
            case RELEASE, PAT -> throw new IllegalArgumentException(kind + " has no verb");
        };
    }

    /** Gesture verbs are held for ten minutes, anything else for one. */
    private static int timeoutOf(ActionVerb verb) {
        // 10 * 60 * 20 is 12000 ticks. 1200 is one minute at 20 ticks per second.
        return switch (verb) {
            case HUG -> 10 * 60 * 20;
            case HOLD_HAND -> 10 * 60 * 20;
            case KISS -> 10 * 60 * 20;
            case CARRY -> 10 * 60 * 20;
            default -> 1200;
        };
    }

    /** Asks the model for her reaction to a gesture or a burst of pats. */
    private static void tellModel(ServerPlayer player, WhispersEntity companion,
                                  GestureKind kind, long now, int count) {
        // Mark the chat as in flight until the model answers.
        WorldEventListener.markExternalChatSent(player.getUUID(), now);

        Models.ChatRequest req = new Models.ChatRequest();
        // The gesture name is lower-cased with Locale.ROOT, so "HOLD_HAND" becomes "hold_hand" on
        // any server locale.
        req.triggerType = kind == GestureKind.PAT ? "player_pat" : "player_gesture";
        req.gesture = kind.name().toLowerCase(Locale.ROOT);
        req.gestureCount = count;
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(companion.level(), player, companion);
        req.proximity = "Close";
        req.homeContext = EnvironmentSampler.sampleHomeContext(companion, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);

        // Both callbacks clear the in-flight mark, so it is released on a reply and on an error
        // alike.
        Brain.chatWithThinking(companion, req,
                ai -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    ReplyDispatcher.dispatch(player, companion, ai);
                },
                err -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    player.sendSystemMessage(Component.literal("[Whispers] gesture reaction failed: "
                            + err.getMessage()).withStyle(ChatFormatting.RED));
                });
    }
}
