/*
 * Lists the help-hub actions sent over the wire by ordinal, with a decoder that checks the ordinal
 * is in range.
 */
package com.zallabex.net.packets;

import org.jetbrains.annotations.Nullable;

/**
 * The help-hub buttons. The ordinal is the wire value carried by HubActionPayload, so the order
 * here is the protocol.
 */
public enum HubAction {
    SUMMON,
    STAY,
    FOLLOW,
    QUIET_ON,
    QUIET_OFF,
    SET_CHATTY,
    COMBAT_STRONG,
    COMBAT_WEAK,
    OPEN_BACKPACK,
    DESPAWN,
    BUILD_MODE_AUTO,
    BUILD_MODE_SURVIVAL,
    BUILD_MODE_CREATIVE,
    UNDO_BUILD;

    /**
     * Cached once, because values() builds a new array on every call.
     */
    private static final HubAction[] VALUES = values();

    /** The action with this ordinal, or null when the value is out of range. */
    @Nullable
    public static HubAction fromOrdinal(int ordinal) {
        // Example: 13 gives UNDO_BUILD and 14 gives null; new buttons added at the end keep every
        // earlier wire value.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }
}
