package com.zallabex.interaction;

import com.zallabex.ZallaBex;
import com.zallabex.net.packets.GestureAskPayload;
import com.zallabex.net.packets.GestureKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Gestures between two players are asked for, not done: the other player gets a dialog and answers
 *  yes or no, and only a yes starts the bond.
 *
 * Nothing here is persisted; all state lives in memory.
 */
public final class GestureInvites {

    /** 20 seconds. An ask nobody answers has to expire, or the pair could never ask again. */
    public static final int TIMEOUT_TICKS = 20 * 20;

    /** Asking the same person again inside this window is refused. */
    private static final long PAIR_COOLDOWN_TICKS = 30 * 20;

    /** Asking reaches 8 blocks. */
    private static final double ASK_RANGE_SQ = 64.0;
    /** Starting on a yes needs the two within 5 blocks. */
    private static final double START_RANGE_SQ = 5.0 * 5.0;

    /** One live ask per caster: a new one replaces the old. */
    private record Invite(long id, UUID from, UUID to, GestureKind kind, long expiresAt) {}

    /**
     * Keyed by the invitee, so each player has at most one incoming ask.
     */
    private static final Map<UUID, Invite> PENDING = new HashMap<>();
    /** Keyed "from>to". A timeout counts, and so does a no. */
    private static final Map<String, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Ids start at 1 and reset() does not rewind them, so an old answer can never match a newer
     * ask.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private GestureInvites() {}

    public static void reset() {
        PENDING.clear();
        COOLDOWN_UNTIL.clear();
    }

    // ---- Asking ----

    public static void ask(ServerPlayer from, ServerPlayer to, GestureKind kind) {
        // Reference equality: asking oneself does nothing.
        if (from == to) return;
        long now = from.server.getTickCount();
        String toName = to.getGameProfile().getName();

        // 64 is 8 squared.
        if (!to.isAlive() || to.level() != from.level() || from.distanceToSqr(to) > ASK_RANGE_SQ) {
            bar(from, "zallabex.gesture.too_far");
            return;
        }
        // An incoming ask from anyone, including this caster, blocks a new one. The cooldown is
        // directional: "a>b" does not stop b asking a.
        if (PENDING.containsKey(to.getUUID())
                || PlayerBonds.of(to) != null
                || to.isPassenger() || to.isVehicle()
                || COOLDOWN_UNTIL.getOrDefault(pair(from, to), -1L) > now) {
            bar(from, "zallabex.gesture.other_busy", toName);
            return;
        }

        // One live ask per caster.
        PENDING.values().removeIf(v -> v.from().equals(from.getUUID()));
        Invite invite = new Invite(NEXT_ID.getAndIncrement(), from.getUUID(), to.getUUID(),
                kind, now + TIMEOUT_TICKS);
        PENDING.put(to.getUUID(), invite);

        // The kind is sent as its ordinal, so reordering GestureKind changes what the client
        // receives.
        PacketDistributor.sendToPlayer(to, new GestureAskPayload(
                invite.id(), from.getGameProfile().getName(), kind.ordinal(), TIMEOUT_TICKS));
        bar(from, "zallabex.gesture.waiting", toName);
        ZallaBex.LOGGER.info("[Bond] {} asked {} for {} (#{})",
                from.getGameProfile().getName(), toName, kind, invite.id());
    }

    // ---- Answering ----

    public static void answer(ServerPlayer to, long requestId, boolean accept) {
        Invite invite = PENDING.get(to.getUUID());
        // Only the live ask's id is accepted.
        if (invite == null || invite.id() != requestId) {
            // Answer to an ask that was replaced or timed out: dropped silently.
            ZallaBex.LOGGER.info("[Bond] stale answer #{} from {} dropped",
                    requestId, to.getGameProfile().getName());
            return;
        }
        // Removed before the checks below, so a yes that fails them is spent and sets no cooldown.
        PENDING.remove(to.getUUID());

        MinecraftServer server = to.server;
        ServerPlayer from = server.getPlayerList().getPlayer(invite.from());
        // A caster who logged out makes the answer a no-op with no cooldown.
        if (from == null) return;

        String toName = to.getGameProfile().getName();
        if (!accept) {
            // Only a no from this direction is cooled down, until now plus 600 ticks.
            COOLDOWN_UNTIL.put(pair(from, to), server.getTickCount() + PAIR_COOLDOWN_TICKS);
            bar(from, "zallabex.gesture.declined", toName);
            ZallaBex.LOGGER.info("[Bond] {} said no to {}", toName, from.getGameProfile().getName());
            return;
        }

        // Things may have changed since the ask, so check again before starting.
        if (!to.isAlive() || !from.isAlive()
                || to.level() != from.level() || from.distanceToSqr(to) > START_RANGE_SQ) {
            bar(from, "zallabex.gesture.too_far");
            bar(to, "zallabex.gesture.too_far");
            return;
        }
        if (to.isPassenger() || to.isVehicle()) {
            bar(from, "zallabex.gesture.other_busy", toName);
            return;
        }

        // PlayerBonds.start refusing is reported to the caster as busy.
        if (!PlayerBonds.start(from, to, invite.kind())) {
            bar(from, "zallabex.gesture.other_busy", toName);
        }
    }

    // ---- Timeout and cleanup ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();

        // Expired asks are removed during the loop and handled after it.
        List<Invite> out = new ArrayList<>();
        for (Iterator<Invite> it = PENDING.values().iterator(); it.hasNext(); ) {
            Invite invite = it.next();
            // Expiry is inclusive of expiresAt: an ask at tick 100 expires on tick 500.
            if (now < invite.expiresAt()) continue;
            it.remove();
            out.add(invite);
        }
        for (Invite invite : out) {
            ServerPlayer from = server.getPlayerList().getPlayer(invite.from());
            ServerPlayer to = server.getPlayerList().getPlayer(invite.to());
            // If either player is gone, no cooldown is set and no message is sent.
            if (from != null && to != null) {
                COOLDOWN_UNTIL.put(pair(from, to), now + PAIR_COOLDOWN_TICKS);
                bar(from, "zallabex.gesture.no_answer", to.getGameProfile().getName());
            }
            ZallaBex.LOGGER.info("[Bond] ask #{} timed out", invite.id());
        }
    }

    /** Drops every ask from or to a player who logs out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // Asks in both directions go. Cooldowns stay.
        PENDING.values().removeIf(v -> v.from().equals(id) || v.to().equals(id));
    }

    private static String pair(ServerPlayer from, ServerPlayer to) {
        // Directional key: "A>B" and "B>A" are separate entries.
        return from.getUUID() + ">" + to.getUUID();
    }

    /** Actionbar, not chat. */
    private static void bar(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
