package com.zallabex.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Picks the moments in which Whispers is asked what she wants to do with her own time: shortly after
 * a task she was doing comes free, or after she has stood free for a while.
 *
 * Pure Java so the logic can be unit-tested without Minecraft on the classpath.
 */
public final class OwnTimeClock {

    /** How long she must be seen standing free before a free-moment wake (30 seconds). */
    static final long IDLE_TICKS = 600L;

    /** How long after a task ends before asking about it. */
    static final long SETTLE_TICKS = 40L;

    /**
     * A dispatch or call-over this recent is taken as the reason she stopped, rather than the task
     * having finished.
     */
    static final long REPLY_WINDOW_TICKS = 30L;

    /** A gap in ticking longer than this restarts the watch. */
    static final long GAP_TICKS = 60L;

    /**
     * Both tick fields start at half of Long.MIN_VALUE. The first gap check then always restarts,
     * and the reply-window checks fail, without overflow.
     */
    private static final class Watch {
        /** The last tick this owner was ticked at; a long gap means she was not being watched. */
        long lastTick = Long.MIN_VALUE / 2;

        String doing;      // the task she is last seen doing, or null
        long freeSince;    // first tick she has been free — the idle timer is measured from here
        boolean armed = true; // a wake is owed for this stretch of being free
        String ended;      // token of a task that has just come free, awaiting the wake
        long endedAt;
        boolean calledOver; // she came when called; she is waiting, not between ideas
        long lastDispatchTick = Long.MIN_VALUE / 2; // when a task was last sent to her
        String lastDispatchVerb = ""; // and its verb, for telling an interruption from a finish
        String unseenTask; // dispatched but not yet seen in her state — counts as busy
        /** When she was last called over. */
        long calledOverTick = Long.MIN_VALUE / 2;
    }

    /** A free moment she has earned the right to be asked about. */
    public record Wake(String triggerType, String finishedTask) {}

    private final Map<UUID, Watch> watch = new HashMap<>();

    /**
     * Feeds one game-tick observation and reports the wake she has earned, if any.
     *
     * @param doing what she is currently doing, or null if she is standing free
     * @param canSend whether a request could be sent right now (no request in flight)
     */
    @Nullable
    public Wake tick(UUID ownerId, @Nullable String doing, long now, boolean canSend) {
        Watch w = watch.computeIfAbsent(ownerId, k -> new Watch());

        // A restart drops a pending finish but keeps armed, calledOver and any unseen dispatch.
        if (now - w.lastTick > GAP_TICKS) {
            w.doing = doing;
            w.freeSince = now;
            w.ended = null; // she was not watched in between; what ended before is not asked about
        }
        w.lastTick = now;

        // Any non-null doing, "follow" included, is busy: it resets the idle timer and clears the
        // unseen dispatch.
        if (doing != null) {
            w.doing = doing;
            w.ended = null;
            w.freeSince = now;
            w.unseenTask = null;
            return null;
        }
        // A dispatched task that never showed up in her state counts as one she was doing.
        if (w.doing == null && w.unseenTask != null) {
            // The unseen task is promoted to doing, so the code below handles it as a task that
            // has just finished.
            w.doing = w.unseenTask;
            w.unseenTask = null;
        }

        if (w.doing != null) {
            // She has just come free. If she was just called over, she waits instead of being asked.
            String was = w.doing;
            w.doing = null;
            w.freeSince = now;
            // Coming free within 30 ticks of a call-over means she waits: no wake for this
            // stretch.
            if (now - w.calledOverTick <= REPLY_WINDOW_TICKS) {
                w.armed = false;
                w.calledOver = true;
                return null;
            }
            w.armed = true;
            // A fresh dispatch of a different verb stopped this task; otherwise it finished on its own.
            boolean stoppedByReply = now - w.lastDispatchTick <= REPLY_WINDOW_TICKS
                    && !verbOf(was).equals(w.lastDispatchVerb);
            // A dispatch within 30 ticks with the same verb still counts as a finish. For example,
            // mine ends at tick 1000 after follow was sent at 980: no goal_step_done is raised,
            // but free_moment may still come 600 ticks later.
            if (!stoppedByReply) {
                w.ended = was;
                w.endedAt = now;
            }
            return null;
        }

        // Free. Do NOT ask while a request is in flight.
        if (!canSend) return null;

        // Returning early while canSend is false keeps ended and freeSince, so the wake fires on
        // the first tick a send is allowed.
        if (w.ended != null) {
            // A task ending at tick 1000 is reported no sooner than tick 1040.
            if (now - w.endedAt < SETTLE_TICKS) return null;
            String was = w.ended;
            w.ended = null;
            return new Wake("goal_step_done", was);
        }

        // Fires once per arming. Only noteReply(acted), arm() or a task coming free re-arms it.
        if (w.armed && now - w.freeSince >= IDLE_TICKS) {
            w.armed = false;
            w.calledOver = false;
            return new Wake("free_moment", null);
        }
        return null;
    }

    /**
     * Notes that a task has just been dispatched: remembers its verb and, if it is a task, counts her
     * as busy with it until her state says otherwise.
     */
    public void noteDispatch(UUID ownerId, long now, String verb, String action) {
        Watch w = watch.computeIfAbsent(ownerId, k -> new Watch());
        w.lastDispatchTick = now;
        w.lastDispatchVerb = verb;
        // The unseen task is stored trimmed and lower-cased, the same form the tick compares. A
        // non-task dispatch clears any earlier unseen one.
        w.unseenTask = isTask(action) ? action.trim().toLowerCase() : null;
    }

    /**
     * Notes that a reply has been made: restarts the free-time count and, if the reply acted,
     * re-arms the wake.
     */
    public void noteReply(UUID ownerId, long now, boolean acted) {
        Watch w = watch.get(ownerId);
        // noteReply and arm ignore owners never watched, unlike noteDispatch and noteCalledOver,
        // which create a watch.
        if (w == null) return;
        w.freeSince = now;
        if (acted) w.armed = true;
    }

    /** Grants a fresh wake and restarts the free-time count. */
    public void arm(UUID ownerId, long now) {
        Watch w = watch.get(ownerId);
        if (w == null) return;
        w.armed = true;
        w.freeSince = now;
    }

    /**
     * Notes that she has just been called over to stand with her owner. She then waits instead of
     * being asked what to do next, until something re-arms the clock.
     */
    public void noteCalledOver(UUID ownerId, long now) {
        Watch w = watch.computeIfAbsent(ownerId, k -> new Watch());
        w.calledOverTick = now;
        w.unseenTask = null;
        w.ended = null;
        w.armed = false;
        w.calledOver = true;
        w.freeSince = now;
    }

    /** Drops this owner's watch. */
    public void forget(UUID ownerId) {
        watch.remove(ownerId);
    }

    public void reset() {
        watch.clear();
    }

    /**
     * Why this owner's clock is not about to ask anything, or null when nothing holds it back. Reads
     * the same gates as {@link #tick} without its side effects, so keep the two in sync.
     */
    @Nullable
    public String whyNot(UUID ownerId, @Nullable String doing, long now) {
        if (doing != null) return "she is busy (" + doing + ")";
        Watch w = watch.get(ownerId);
        if (w == null) return "not watching yet";
        if (w.ended != null) return "an action just ended, asking in a moment";
        // Mirrors the order in tick(), but does not check canSend or the ticking-gap restart.
        if (!w.armed && w.calledOver) return "called to her side, staying until something happens";
        if (!w.armed) return "already asked, and nothing has happened since";
        long free = now - w.freeSince;
        if (free < IDLE_TICKS) {
            // Ticks divided by 20 are truncated, so 599 ticks shows "29s of 30s".
            return "free for " + (free / 20) + "s of " + (IDLE_TICKS / 20) + "s";
        }
        return null;
    }

    /** Whether an action is actual work rather than looking at, following, or nothing. */
    public static boolean isTask(@Nullable String action) {
        if (action == null) return false;
        // A blank action or one starting with a colon has an empty verb and is not a task.
        String verb = verbOf(action);
        return !verb.isEmpty() && !verb.equals("face_player")
                && !verb.equals("follow") && !verb.equals("none");
    }

    /** "follow" / "follow:Steve" -> "follow". */
    static String verbOf(String action) {
        String verb = action.trim().toLowerCase();
        // Only the first colon splits: "a:b:c" gives "a".
        int colon = verb.indexOf(':');
        return colon >= 0 ? verb.substring(0, colon) : verb;
    }
}
