package com.zallabex.ai;

import com.zallabex.entity.WhispersEntity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the single {@link OwnTimeClock} shared by the whole mod and feeds it what she is currently
 * doing, read off her own state.
 */
public final class GoalPursuit {

    /**
     * One static clock for the whole mod: its state lasts until reset() or forget().
     */
    private static final OwnTimeClock CLOCK = new OwnTimeClock();

    private GoalPursuit() {}

    /**
     * Advances {@code owner}'s clock with what {@code whispers} is doing now, and reports the wake
     * she has earned, if any.
     */
    @Nullable
    public static OwnTimeClock.Wake tick(UUID owner, WhispersEntity whispers, long now, boolean canSend) {
        return CLOCK.tick(owner, currentTask(whispers), now, canSend);
    }

    /** Restarts the free-time count for {@code playerId}, re-arming the wake if the reply acted. */
    public static void noteReply(UUID playerId, long now, boolean acted) {
        CLOCK.noteReply(playerId, now, acted);
    }

    public static void noteDispatch(UUID owner, long now, ActionVerb verb, String action) {
        // The verb is lower-cased to match the verbOf() form the clock compares it with.
        CLOCK.noteDispatch(owner, now, verb.name().toLowerCase(), action);
    }

    public static void arm(UUID playerId, long now) {
        CLOCK.arm(playerId, now);
    }

    /** Notes that she was called over to her owner. */
    public static void noteCalledOver(UUID playerId, long now) {
        CLOCK.noteCalledOver(playerId, now);
    }

    public static void forget(UUID playerId) {
        CLOCK.forget(playerId);
    }

    public static void reset() {
        CLOCK.reset();
    }

    /** Why this owner's clock is not running right now, or null. For the status command. */
    @Nullable
    public static String whyNot(UUID owner, WhispersEntity whispers, long now) {
        return CLOCK.whyNot(owner, currentTask(whispers), now);
    }

    public static boolean isTask(@Nullable String action) {
        return OwnTimeClock.isTask(action);
    }

    /**
     * What she is actually doing now, read off her state: her unexpired pending action (as
     * "verb" or "verb:param"), "gesture", "music", or null when she is free.
     */
    @Nullable
    public static String currentTask(WhispersEntity whispers) {
        PendingAction pending = whispers.getPendingAction();
        // An expired pending action counts as free even if it was never cleared. The expiry tick
        // itself is still live.
        if (pending != null
                && whispers.level().getGameTime() <= pending.expiresAt()
                && pending.verb() != ActionVerb.NONE
                && pending.verb() != ActionVerb.FACE_PLAYER) {
            // A pending FOLLOW yields "follow", which the clock counts as busy even though
            // isTask() does not treat follow as a task.
            String verb = pending.verb().name().toLowerCase();
            String param = pending.param();
            // A blank param drops the colon: "verb", not "verb:".
            return param == null || param.isBlank() ? verb : verb + ":" + param;
        }
        // Any nonzero gesture counts as busy.
        if (whispers.getGesture() != 0) return "gesture";
        // A requested, playing, composing or answering song keeps her busy.
        if (whispers.hasMusicRequest() || whispers.isPerformingMusic()
                || whispers.isComposingSong() || whispers.isAnsweringPhrase()) {
            return "music";
        }
        return null;
    }
}
