/*
 * Lists the gesture types exchanged by ordinal, with a decoder that checks the ordinal is in
 * range.
 */
package com.zallabex.net.packets;

import org.jetbrains.annotations.Nullable;

/**
 * The gestures a player can make at her or at another player. The ordinal travels in
 * GesturePayload, GestureAskPayload and PlayerBondPayload, so the order here is the protocol.
 */
public enum GestureKind {
    HUG,
    HOLD_HAND,
    KISS,
    CARRY,
    RELEASE,
    PAT;

    /**
     * Cached once, because values() builds a new array on every call.
     */
    private static final GestureKind[] VALUES = values();

    /** The gesture with this ordinal, or null when the value is out of range. */
    @Nullable
    public static GestureKind fromOrdinal(int ordinal) {
        // Example: 5 gives PAT, while 6 or -1 gives null, so callers must handle an unknown
        // gesture.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }
}
