package com.zallabex.ai.triggers;

import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;
import com.zallabex.perception.ThreatSense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Proactive trigger — fires when the companion's player has no weapon in
 * either hand AND a visible hostile mob is within {@value #HOSTILE_RANGE} blocks.
 * Independent of the current gesture, pending animation, or music state.
 *
 * <p>This is the emergency "warn the player" path; the returned fire is
 * flagged as an emergency.
 */
public final class HostileApproachTrigger implements ProactiveTrigger {

    /** Probability (0–1) that a given tick-check fires the trigger. */
    private static final float FIRE_WEIGHT = 0.6f;
    /** Minecraft ticks between consecutive trigger rolls for the same player. */
    private static final long ROLL_COOLDOWN_TICKS = 30 * 60; // 90 s
    /** Search radius (blocks) for hostile mobs around the player. */
    private static final double HOSTILE_RANGE = 8.0;

    /**
     * Tick of the last roll per player. Entries go only through forget.
     */
    private static final Map<UUID, Long> LAST_ROLL = new HashMap<>();
    private static final Random RNG = new Random();

    @Override
    public @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now) {
        // The cheap checks on game mode and held items run before the entity search in
        // hostileNearby.
        if (player.isCreative()) return null; // creative players aren't at risk
        if (isWeapon(player.getMainHandItem())) return null; // armed — not the emergency path
        if (isWeapon(player.getOffhandItem())) return null; // armed in the offhand
        if (!hostileNearby(player)) return null;
        UUID uuid = player.getUUID();
        // Long.MIN_VALUE / 2 stands for "never rolled". It is far enough below any tick that now -
        // lastRoll always clears the cooldown, yet cannot overflow.
        long lastRoll = LAST_ROLL.getOrDefault(uuid, Long.MIN_VALUE / 2);
        if (now - lastRoll < ROLL_COOLDOWN_TICKS) return null;
        // The roll time is stored before the dice. A failed roll still starts the 1800-tick (90 s)
        // wait, so at most one roll runs per 90 s.
        LAST_ROLL.put(uuid, now);
        // The trigger fires only when nextFloat() < 0.6.
        if (RNG.nextFloat() >= FIRE_WEIGHT) return null;
        return new Fire(
                "proactive_action_hint",
                "Hostile mob approaching the player while they are unarmed.",
                "hostile mob nearby, player unarmed — consider defend or warn",
                /* emergency */ true);
    }

    @Override
    public void forget(UUID playerId) {
        LAST_ROLL.remove(playerId);
    }

    // ---------- helpers -----------------------------------------------

    private static boolean isWeapon(ItemStack stack) {
        // An empty hand counts as unarmed.
        if (stack.isEmpty()) return false;
        // Vanilla swords + axes + bow + crossbow + trident.
        return stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem
                || stack.getItem() instanceof TridentItem;
    }

    private static boolean hostileNearby(ServerPlayer player) {
        // inflate grows the box by 8 blocks on every side. The search is a box, not a sphere, so
        // mobs in the corners can be farther than 8 blocks away.
        AABB box = player.getBoundingBox().inflate(HOSTILE_RANGE);
        List<Mob> nearby = player.level().getEntitiesOfClass(Mob.class, box,
                mob -> mob.isAlive() && ThreatSense.isHostile(mob, player));
        // Honour line of sight: a hostile behind a wall doesn't count.
        for (Mob m : nearby) if (player.hasLineOfSight(m)) return true;
        return false;
    }
}
