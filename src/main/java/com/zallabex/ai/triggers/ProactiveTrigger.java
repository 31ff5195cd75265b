package com.zallabex.ai.triggers;

import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Strategy interface for a single proactive trigger.
 *
 * <p>Each implementation observes one world-state condition and decides whether
 * it wants to fire. Per-player state an implementation keeps can be wiped
 * through {@link #forget(UUID)}.
 */
public interface ProactiveTrigger {

    /**
     * Payload returned by a trigger that decided it WANTS to fire:
     * {@code triggerType} names the trigger, {@code userContent} is the
     * trigger-specific prompt sentence, {@code actionHint} is an optional
     * action suggestion, and {@code isEmergency} flags the warning path.
     */
    record Fire(
            String triggerType,
            String userContent,
            @Nullable String actionHint,
            boolean isEmergency
    ) {
    }

    /**
     * Inspect the world for the player + companion pair and decide whether
     * this trigger wants a fire at tick {@code now}. Return a non-null Fire
     * to fire, or null to abstain.
     */
    @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now);

    /** Wipe any per-player state. Default no-op. */
    default void forget(UUID playerId) {
    }
}
