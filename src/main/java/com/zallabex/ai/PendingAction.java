package com.zallabex.ai;

/** A scheduled action the entity is carrying out, with its start and expiry game times. */
public record PendingAction(ActionVerb verb, String param, long startedAt, long expiresAt) {
    public static PendingAction of(ActionVerb verb, String param, long now, int durationTicks) {
        // For example, now 100 with 40 ticks gives expiresAt 140.
        return new PendingAction(verb, param, now, now + durationTicks);
    }
}
