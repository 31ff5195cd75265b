/*
 * Resolves text action tokens into ActionVerb constants through one fixed lookup table, with no
 * per-call state. resolve normalises the token first and returns null for a null or unknown token,
 * so callers must check the result before acting on it.
 */
package com.zallabex.ai.dispatch;

import com.zallabex.ai.ActionVerb;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps action tokens to {@link ActionVerb} values.
 *
 * <p>Companion of {@link ActionDispatcher}; the token table lives here so it
 * stays one concern in one place.
 */
public final class ActionRegistry {

    /**
     * Immutable table built once when the class loads; Map.ofEntries fails that load on a
     * duplicate key. Keys must be lowercase with no surrounding spaces, because resolve lowercases
     * and trims its input and a key like "Sit" could never match.
     */
    private static final Map<String, ActionVerb> VERBS = Map.ofEntries(
            Map.entry("none", ActionVerb.NONE),
            Map.entry("face_player", ActionVerb.FACE_PLAYER),
            Map.entry("follow", ActionVerb.FOLLOW),
            Map.entry("stop_follow", ActionVerb.STOP_FOLLOW),
            Map.entry("mine", ActionVerb.MINE),
            Map.entry("defend", ActionVerb.DEFEND),
            Map.entry("pickup", ActionVerb.PICKUP),
            Map.entry("handover", ActionVerb.HANDOVER),
            Map.entry("lead_home", ActionVerb.LEAD_HOME),
            Map.entry("set_home", ActionVerb.SET_HOME),
            Map.entry("cancel_lead", ActionVerb.CANCEL_LEAD),
            Map.entry("pick_flower", ActionVerb.PICK_FLOWER),
            Map.entry("heal", ActionVerb.HEAL),
            Map.entry("hit_back", ActionVerb.HIT_BACK),
            Map.entry("firework", ActionVerb.FIREWORK),
            Map.entry("build_pattern", ActionVerb.BUILD_PATTERN),
            Map.entry("gather", ActionVerb.GATHER),
            Map.entry("hunt", ActionVerb.HUNT),
            Map.entry("recall", ActionVerb.RECALL),
            Map.entry("resume", ActionVerb.RESUME),
            Map.entry("abandon", ActionVerb.ABANDON),
            Map.entry("sleep", ActionVerb.SLEEP),
            Map.entry("wake_up", ActionVerb.WAKE_UP),
            Map.entry("fish", ActionVerb.FISH),
            Map.entry("farm", ActionVerb.FARM),
            // Posture & physical contact.
            Map.entry("sit", ActionVerb.SIT),
            Map.entry("carry", ActionVerb.CARRY),
            // Crafting.
            Map.entry("craft", ActionVerb.CRAFT),
            Map.entry("drunk_lie", ActionVerb.DRUNK_LIE),
            // Touch gestures.
            Map.entry("hug", ActionVerb.HUG),
            Map.entry("kiss", ActionVerb.KISS),
            Map.entry("hold_hand", ActionVerb.HOLD_HAND),
            Map.entry("return_food", ActionVerb.RETURN_FOOD),
            // Construction.
            Map.entry("build", ActionVerb.BUILD),
            Map.entry("cancel_build", ActionVerb.CANCEL_BUILD),
            // Music.
            Map.entry("play_music", ActionVerb.PLAY_MUSIC),
            Map.entry("stop_music", ActionVerb.STOP_MUSIC),
            // Cooking & serving.
            Map.entry("cook", ActionVerb.COOK),
            Map.entry("serve", ActionVerb.SERVE),
            // Bartending.
            Map.entry("pour", ActionVerb.POUR),
            // Let go.
            Map.entry("let_go", ActionVerb.LET_GO),
            Map.entry("pat", ActionVerb.PAT)
    );

    /**
     * Only the static table and resolve are used, so the class is never instantiated.
     */
    private ActionRegistry() {
    }

    /** Map a wire-format token (trimmed, case-insensitive) to a registry verb, or null if not recognised. */
    @Nullable
    public static ActionVerb resolve(String token) {
        // An early null return is needed because an immutable Map.ofEntries map throws
        // NullPointerException on a null key instead of returning null.
        if (token == null) return null;
        // Only the ends are trimmed and case folded, so "  Stop_Follow " becomes "stop_follow" and
        // maps to STOP_FOLLOW. "stop follow", with an inner space, finds no key and yields null.
        return VERBS.get(token.trim().toLowerCase());
    }
}
