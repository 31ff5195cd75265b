package com.zallabex.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Decides when a chat line may be sent while the player is away. Free time is measured from the
 * tick a request was sent, and a line in flight blocks the next one until it lands or is given up
 * on. After that a fresh gap starts.
 *
 * Pure Java so it can be unit-tested without Minecraft.
 */
public final class AwayChatClock {

    /** A fresh watch waits this long (45 to 75 seconds of game time) before the first line. */
    static final long FIRST_MIN_TICKS = 900L;
    static final long FIRST_SPREAD_TICKS = 600L;
    /** After a line, the wait before the next one: two to three minutes. */
    static final long GAP_MIN_TICKS = 2400L;
    static final long GAP_SPREAD_TICKS = 1200L;
    /** A request with no landing for this long is treated as lost and a new gap starts. */
    static final long LOST_TICKS = 3000L;
    /** A gap in ticking longer than this is a pause or a dimension swap, and restarts the watch. */
    static final long RESTART_TICKS = 60L;

    private static final class Watch {
        /**
         * Half of Long.MIN_VALUE makes the first now - lastTick exceed RESTART_TICKS without
         * overflowing, so a new watch always restarts on its first tick.
         */
        long lastTick = Long.MIN_VALUE / 2;
        long since;
        long wait;
        boolean inFlight;
        long sentAt;
    }

    private final Map<UUID, Watch> watch = new HashMap<>();
    private final Random rng;

    public AwayChatClock(Random rng) {
        this.rng = rng;
    }

    /**
     * True when enough time has passed for a line and the caller is about to send one. A request in
     * flight blocks further lines until it lands or {@link #LOST_TICKS} pass.
     */
    public boolean tick(UUID id, long now, double pace, boolean canSend) {
        Watch w = watch.computeIfAbsent(id, k -> new Watch());
        // A restart also forgets a request in flight. If that request lands later, landed() still
        // starts a normal gap.
        if (now - w.lastTick > RESTART_TICKS) {
            w.since = now;
            w.wait = FIRST_MIN_TICKS + spread(FIRST_SPREAD_TICKS);
            w.inFlight = false;
        }
        w.lastTick = now;
        if (w.inFlight) {
            if (now - w.sentAt < LOST_TICKS) return false;
            w.inFlight = false;
            startGap(w, now);
        }
        // Pace scales the wait: pace 0.5 on a 2400-tick gap allows a line after 1200 ticks.
        // Returning false here leaves since untouched, so the line goes out on the first tick
        // canSend allows.
        if (!canSend || now - w.since < (long) (w.wait * pace)) return false;
        w.inFlight = true;
        w.sentAt = now;
        return true;
    }

    /** A line was delivered: the gap starts now, not when it was sent. */
    public void landed(UUID id, long now) {
        Watch w = watch.get(id);
        // A landing for a player with no watch is ignored.
        if (w == null) return;
        w.inFlight = false;
        startGap(w, now);
    }

    /** Anything spoken begins a fresh quiet stretch. */
    public void noteSpoke(UUID id, long now) {
        Watch w = watch.get(id);
        if (w != null) startGap(w, now);
    }

    public void reset() {
        watch.clear();
    }

    private void startGap(Watch w, long now) {
        w.since = now;
        w.wait = GAP_MIN_TICKS + spread(GAP_SPREAD_TICKS);
    }

    private long spread(long ticks) {
        // nextDouble is below 1, so spread(600) yields 0 to 599.
        return (long) (rng.nextDouble() * ticks);
    }
}
