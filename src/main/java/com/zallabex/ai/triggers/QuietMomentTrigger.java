package com.zallabex.ai.triggers;

import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Fires occasional ambient observations. 5% chance per check,
 * throttled to at most once per 3600 ticks per player.
 */
public final class QuietMomentTrigger implements ProactiveTrigger {

    /**
     * The cooldown also counts from the seeding check, so a newly seen player waits at least 3600
     * ticks before the first possible fire.
     */
    private static final long COOLDOWN_TICKS = 3600L;
    private static final float FIRE_CHANCE = 0.05f;

    private static final Random RNG = new Random();
    private static final Map<UUID, Long> LAST_FIRE = new HashMap<>();

    @Override
    @Nullable
    public Fire shouldFire(ServerPlayer player, WhispersEntity whispers,
                            Models.Environment env, long gameTime) {
        UUID pid = player.getUUID();

        if (!LAST_FIRE.containsKey(pid)) {
            // First check for this player — seed timer so we don't fire immediately
            LAST_FIRE.put(pid, gameTime);
            return null;
        }

        long last = LAST_FIRE.get(pid);
        // The cooldown check comes before the random roll. Once past it, each call has its own 5%
        // chance, so on average about 20 more checks pass before a fire.
        if (gameTime - last < COOLDOWN_TICKS) return null;
        if (RNG.nextFloat() >= FIRE_CHANCE) return null;

        // Only a successful fire resets the timer. Failed rolls leave it alone, so every later
        // check rolls again.
        LAST_FIRE.put(pid, gameTime);
        return new Fire("passive_observation", null, null, false);
    }

    @Override
    public void forget(UUID playerId) {
        // With the entry gone, the next check seeds the timer again, and the player waits a full
        // cooldown once more.
        LAST_FIRE.remove(playerId);
    }
}
