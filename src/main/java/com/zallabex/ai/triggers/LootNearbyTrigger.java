package com.zallabex.ai.triggers;

import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Proactive trigger — loose loot has been sitting near the player for a while.
 * Only after a 3-second dwell time (60 ticks) does the roll begin; a fire
 * emits the generic hint
 * "loot dropped nearby — consider pickup or comment" and lets the brain decide.
 *
 * <p>We do not enumerate the actual <em>loot</em> — the trigger only tells the
 * AI "loot is around".
 */
public final class LootNearbyTrigger implements ProactiveTrigger {

    /** Probability (0–1) each eligible tick-check fires the trigger. */
    private static final float FIRE_WEIGHT = 0.2f;
    /** Minecraft ticks between consecutive trigger rolls for the same player (90 s). */
    private static final long ROLL_COOLDOWN_TICKS = 30 * 60;
    /** How long the loot has to sit before a roll even begins (3 s). */
    private static final long SOAK_TICKS = 3 * 20;
    /** Search radius (blocks) for loose loot around the player. */
    private static final double LOOT_RANGE = 4.5;

    private static final Map<UUID, State> STATE = new HashMap<>();
    private static final Random RNG = new Random();

    private static final int MIN_LOOT_COUNT = 3;

    @Override
    public @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now) {
        // A full bag abstains before the state is read, so the dwell window is neither started nor
        // reset while the bag is full.
        if (whispers.isBagFull()) return null; // no room to pick anything up
        UUID uuid = player.getUUID();
        State state = STATE.computeIfAbsent(uuid, k -> new State());
        boolean lootPresent = lootNearby(player);
        if (!lootPresent) {
            // Reset observation so a fresh drop starts the dwell window over.
            state.firstSeenTick = Long.MIN_VALUE / 2;
            return null;
        }
        // The first sighting only stamps the tick and never rolls on the same check.
        if (state.firstSeenTick == Long.MIN_VALUE / 2) {
            // First tick of observation — start the soak window, no roll yet.
            state.firstSeenTick = now;
            return null;
        }
        // Loot first seen at 500 can first be rolled at 560.
        if (now - state.firstSeenTick < SOAK_TICKS) return null; // still soaking
        if (now - state.lastRollTick < ROLL_COOLDOWN_TICKS) return null;
        // A failed roll still starts the 1800-tick wait before the next roll.
        state.lastRollTick = now;
        if (RNG.nextFloat() >= FIRE_WEIGHT) return null;
        return new Fire(
                "proactive_action_hint",
                "Loose items have been sitting near the player.",
                "loot dropped nearby — consider pickup or comment",
                /* emergency */ false);
    }

    @Override
    public void forget(UUID playerId) {
        STATE.remove(playerId);
    }

    private static boolean lootNearby(ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(LOOT_RANGE);
        List<ItemEntity> nearby = player.level().getEntitiesOfClass(ItemEntity.class, box, e ->
                e.isAlive() && !e.getTags().contains("koamc_companion_drop"));
        // Require a real pile, not a single stray item; the companion's own
        // drops don't count.
        return nearby.size() >= MIN_LOOT_COUNT;
    }

    /** Observation state for one player. */
    private static final class State {
        long firstSeenTick = Long.MIN_VALUE / 2; // Minecraft time when loot was first seen
        long lastRollTick = Long.MIN_VALUE / 2;
    }
}
