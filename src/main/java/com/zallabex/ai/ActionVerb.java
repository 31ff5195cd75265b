/*
 * Enumerates the verbs a pending action can carry, from NONE through gestures and movement to
 * jobs; isJob sets the eight job verbs apart.
 */
package com.zallabex.ai;

public enum ActionVerb {
    NONE,
    FACE_PLAYER,
    FOLLOW,
    STOP_FOLLOW,
    MINE,
    DEFEND,
    PICKUP,
    HANDOVER,
    LEAD_HOME,
    SET_HOME,
    CANCEL_LEAD,
    PICK_FLOWER,
    HEAL,
    HIT_BACK,
    FIREWORK,
    BUILD_PATTERN,
    GATHER,
    HUNT,
    RECALL,
    RESUME,
    ABANDON,
    SLEEP,
    WAKE_UP,
    FISH,
    FARM,
    SIT,
    CARRY,
    CRAFT,
    DRUNK_LIE,
    HUG,
    KISS,
    HOLD_HAND,
    RETURN_FOOD,
    BUILD,
    CANCEL_BUILD,
    PLAY_MUSIC,
    STOP_MUSIC,
    COOK,
    SERVE,
    POUR,
    LET_GO,
    PAT;

    /** Verbs that count as jobs. */
    public boolean isJob() {
        return switch (this) {
            // Only these eight return true; any other constant, including ones added to the enum,
            // falls to false unless listed here.
            case MINE, LEAD_HOME, BUILD_PATTERN, FISH, FARM, CRAFT, BUILD, COOK -> true;
            default -> false;
        };
    }
}
