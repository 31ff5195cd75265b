package com.zallabex.building;

import com.zallabex.ZallaBex;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks build confirmation requests, one per player. Each request gets a
 * fresh, increasing id; an answer is only accepted when it names the request
 * currently armed for that player and that request is still pending. Opening
 * a new request replaces any older one for the same player.
 */
public final class BuildConfirmGate {

    public enum Decision { PENDING, ACCEPTED, DECLINED }

    /** One armed request and its current decision. */
    private record Pending(long requestId, Decision decision) {}

    // Concurrent map: requests may be opened, answered and polled from different threads.
    private static final Map<UUID, Pending> REQUESTS = new ConcurrentHashMap<>();
    /**
     * Ids start at 1; getAndIncrement keeps them unique even with concurrent callers.
     */
    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(1);

    private BuildConfirmGate() {}

    /** A brand-new id, distinct from every id handed out before it. */
    public static long nextRequestId() {
        return NEXT_REQUEST_ID.getAndIncrement();
    }

    /** Arm a request for {@code playerId}, replacing any request already armed. */
    public static void open(UUID playerId, long requestId) {
        // Once replaced, the older request's answers fail the id check and its poll reads
        // DECLINED.
        REQUESTS.put(playerId, new Pending(requestId, Decision.PENDING));
    }

    /**
     * Record the player's answer. Dropped unless it names exactly the request
     * still armed for the player and that request has not been answered yet.
     */
    public static void answer(UUID playerId, long requestId, boolean accept) {
        Pending pending = REQUESTS.get(playerId);
        if (pending == null) {
            ZallaBex.LOGGER.warn("[BuildConfirm] reply #{} with no armed request — dropped", requestId);
            return;
        }
        if (pending.requestId() != requestId) {
            ZallaBex.LOGGER.warn("[BuildConfirm] stale reply #{} (armed request is #{}) — dropped",
                    requestId, pending.requestId());
            return;
        }
        if (pending.decision() != Decision.PENDING) {
            ZallaBex.LOGGER.warn("[BuildConfirm] request #{} already answered {} — dropped",
                    requestId, pending.decision());
            return;
        }
        // The answered record stays until close or a newer open, so a second answer for the same
        // id is dropped.
        REQUESTS.put(playerId, new Pending(requestId, accept ? Decision.ACCEPTED : Decision.DECLINED));
    }

    /**
     * Current answer for the request, or {@link Decision#DECLINED} if there is
     * no player or the request is no longer the one armed for it.
     */
    public static Decision poll(@Nullable UUID playerId, long requestId) {
        if (playerId == null) return Decision.DECLINED;
        Pending pending = REQUESTS.get(playerId);
        // A closed or replaced request reads as DECLINED, so a waiter never sees another request's
        // answer.
        if (pending == null || pending.requestId() != requestId) return Decision.DECLINED;
        return pending.decision();
    }

    /** Forget any pending request for {@code playerId}. */
    public static void close(@Nullable UUID playerId) {
        // Removes whatever request is armed, whatever its id.
        if (playerId != null) REQUESTS.remove(playerId);
    }
}
