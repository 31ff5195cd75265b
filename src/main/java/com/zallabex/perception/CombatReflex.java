package com.zallabex.perception;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.presence.CompanionPresence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Combat gate: sends the companion into a {@code DEFEND} action only when the player
 * is credibly in a fight. Shared credit checks live in {@link ThreatSense}.
 */
public final class CombatReflex {
    /** ~15 seconds — long enough for a fight, short enough not to stick forever. */
    private static final int REFLEX_DURATION_TICKS = 300;
    /** Don't re-fire while cooling down after the last reflex for this player. */
    private static final long REFLEX_COOLDOWN_TICKS = 60L;
    /** Only react when the companion is this close to the player. */
    private static final double MAX_REFLEX_DISTANCE = 16.0;

    /** Wind-up window: react only when the hostile is close and can see the player. */
    private static final double TARGETING_REFLEX_PLAYER_RANGE = 12.0;
    /** Safety-net poll interval. */
    private static final int POLL_INTERVAL_TICKS = 20;
    private static final double THREAT_POLL_RADIUS = 8.0;
    private static final double THREAT_POLL_VERTICAL = 24.0;
    /** Don't re-arm a fight too soon after the companion already gave up on one. */
    private static final long GIVE_UP_BACKOFF_TICKS = 600L;
    /** Minimum knockback strength that gets recorded for the companion. */
    private static final float KNOCKBACK_NOTE_MIN_STRENGTH = 0.75F;

    /**
     * Game time of the last reflex per player UUID. All player-driven paths (hurt, strike,
     * targeting, poll) share it, so one cooldown covers them all. Entries are dropped on logout.
     */
    private static final Map<UUID, Long> LAST_REFLEX = new HashMap<>();

    private CombatReflex() {}

    /**
     * Fires for damage to a non-creative server player from a mob. The cooldown entry is written
     * only after every check passes, so a rejected hit never starts a cooldown.
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingIncomingDamageEvent event) {
        if (!Config.COMBAT_REFLEX_ENABLED.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isCreative()) return;
        var attacker = event.getSource().getEntity();
        if (!(attacker instanceof Mob mobAttacker)) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (!ThreatSense.sawBlood(mobAttacker, player, event.getSource(), now)) return;
        WhispersEntity whispers = findWhispersOf(player, level);
        if (whispers == null) return;
        // Let Whispers finish an active commission.
        if (whispers.isOnActiveCommission()) return;
        if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) return;

        UUID playerId = player.getUUID();
        Long lastFire = LAST_REFLEX.get(playerId);
        // Cooldown is 60 ticks: after a reflex at tick 1000, an event at 1059 is ignored and one
        // at 1060 may fire.
        if (lastFire != null && now - lastFire < REFLEX_COOLDOWN_TICKS) return;
        // A live DEFEND or HEAL is never overridden; an expired action does not block.
        if (inFightOrHealing(whispers, now)) return;
        LAST_REFLEX.put(playerId, now);

        whispers.setPlayerAttackTarget(mobAttacker);
        whispers.setPendingAction(
                PendingAction.of(ActionVerb.DEFEND, null, now, REFLEX_DURATION_TICKS));
        ZallaBex.LOGGER.info("[CombatReflex] {} hit by {} -> Whispers engaging",
                player.getGameProfile().getName(),
                BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).getPath());
    }

    /**
     * Subscribes to the same event type as onPlayerHurt, but handles the opposite case: the player
     * is the damage source and a mob is hit.
     */
    @SubscribeEvent
    public static void onPlayerAttackEntity(LivingIncomingDamageEvent event) {
        if (!Config.COMBAT_REFLEX_ENABLED.get()) return;
        var attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer player)) return;
        if (!(event.getEntity() instanceof Mob targetMob)) return;
        // Damage credited to the player but delivered by the companion itself does not re-trigger
        // an assist.
        if (event.getSource().getDirectEntity() instanceof WhispersEntity) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Only strikes that ThreatSense credits count.
        if (!ThreatSense.sawPlayerStrike(player, targetMob, now)) return;
        WhispersEntity whispers = findWhispersOf(player, level);
        if (whispers == null) return;
        if (whispers.isOnActiveCommission()) return;
        if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) return;
        UUID playerId = player.getUUID();
        Long lastFire = LAST_REFLEX.get(playerId);
        if (lastFire != null && now - lastFire < REFLEX_COOLDOWN_TICKS) return;
        // Stricter than the other paths: any live action, not only DEFEND or HEAL, suppresses the
        // assist.
        if (liveAction(whispers, now) != null) return;
        LAST_REFLEX.put(playerId, now);

        whispers.setPlayerAttackTarget(targetMob);
        whispers.setPendingAction(
                PendingAction.of(ActionVerb.DEFEND, null, now, REFLEX_DURATION_TICKS));
        ZallaBex.LOGGER.info("[CombatReflex] player attacked {} -> Whispers assisting",
                BuiltInRegistries.ENTITY_TYPE.getKey(targetMob.getType()).getPath());
    }

    /**
     * Wind-up reaction: a hostile targeting the player, close and with line of sight
     * to the player, gets the companion interposing before the first swing lands.
     * Proximity/LOS are checked here; the remaining checks by {@link ThreatSense#sawTargeting}.
     */
    @SubscribeEvent
    public static void onMobTargetChanged(LivingChangeTargetEvent event) {
        if (!Config.COMBAT_REFLEX_ENABLED.get()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
        if (player.isCreative()) return;
        ServerLevel level = player.serverLevel();
        // A mob in a different level from the player is ignored.
        if (mob.level() != level) return;
        if (!ThreatSense.sawTargeting(mob, player, level.getGameTime())) return;
        WhispersEntity whispers = findWhispersOf(player, level);
        if (whispers == null) return;
        if (whispers.isOnActiveCommission()) return;
        if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) return;
        // The cheap distance checks run before the line-of-sight query.
        if (mob.distanceTo(player) > TARGETING_REFLEX_PLAYER_RANGE) return;
        // Must actually see the player — no reacting through a wall.
        if (!mob.getSensing().hasLineOfSight(player)) return;

        long now = level.getGameTime();
        UUID playerId = player.getUUID();
        Long lastFire = LAST_REFLEX.get(playerId);
        if (lastFire != null && now - lastFire < REFLEX_COOLDOWN_TICKS) return;
        if (inFightOrHealing(whispers, now)) return;
        LAST_REFLEX.put(playerId, now);

        whispers.setPlayerAttackTarget(mob);
        whispers.setPendingAction(
                PendingAction.of(ActionVerb.DEFEND, null, now, REFLEX_DURATION_TICKS));
        ZallaBex.LOGGER.info("[CombatReflex] {} targeted by {} -> Whispers engaging (pre-hit)",
                player.getGameProfile().getName(),
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
    }

    /** Safety-net scan every {@link #POLL_INTERVAL_TICKS}: does the player still have hostile aggro? */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (!Config.COMBAT_REFLEX_ENABLED.get()) return;
        // Server tick count only paces the 20-tick poll. All cooldown and backoff comparisons
        // below use the player's level game time.
        long now = event.getServer().getTickCount();
        if (now % POLL_INTERVAL_TICKS != 0) return;
        // Pruning uses overworld time whichever level the players are in.
        ThreatSense.prune(event.getServer().overworld().getGameTime());
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.isCreative()) continue;
            ServerLevel level = player.serverLevel();
            WhispersEntity whispers = findWhispersOf(player, level);
            if (whispers == null || whispers.isOnActiveCommission()) continue;
            if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) continue;
            // Just gave up on a fight — don't re-engage for a while.
            long levelTime = level.getGameTime();
            // Only the poll honours the give-up backoff. After a give-up at tick 5000, polling
            // stays quiet until 5600.
            if (levelTime - whispers.getLastDefendGiveUpTick() < GIVE_UP_BACKOFF_TICKS) continue;
            UUID playerId = player.getUUID();
            Long lastFire = LAST_REFLEX.get(playerId);
            if (lastFire != null && levelTime - lastFire < REFLEX_COOLDOWN_TICKS) continue;
            if (inFightOrHealing(whispers, levelTime)) continue;
            // The entity scan runs last, after all the cheap rejections.
            Mob threat = findActiveThreat(level, player, whispers, levelTime);
            if (threat == null) continue;
            LAST_REFLEX.put(playerId, levelTime);
            whispers.setPlayerAttackTarget(threat);
            whispers.setPendingAction(
                    PendingAction.of(ActionVerb.DEFEND, null, levelTime, REFLEX_DURATION_TICKS));
            ZallaBex.LOGGER.info("[CombatReflex] {} hunted by {} -> Whispers engaging (poll)",
                    player.getGameProfile().getName(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(threat.getType()).getPath());
        }
    }

    /**
     * Searches the player's box widened 8 blocks sideways and 24 up and down. A mob counts if it
     * aims at the player and ThreatSense credits the targeting, or if it aims at the companion and
     * is hostile to the player. The first match in scan order wins, not the nearest; mobs aiming
     * elsewhere are skipped.
     */
    @Nullable
    private static Mob findActiveThreat(ServerLevel level, ServerPlayer player,
                                        WhispersEntity whispers, long now) {
        AABB box = player.getBoundingBox().inflate(THREAT_POLL_RADIUS, THREAT_POLL_VERTICAL, THREAT_POLL_RADIUS);
        for (Mob m : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
            var aim = m.getTarget();
            boolean threat;
            if (aim == player) {
                threat = ThreatSense.sawTargeting(m, player, now);
            } else if (aim == whispers) {
                threat = ThreatSense.isHostile(m, player);
            } else {
                continue;
            }
            if (threat) return m;
        }
        return null;
    }

    /** Something hit Whispers while carrying: {@code DEFEND} only if the attacker is hostile. */
    @SubscribeEvent
    public static void onCompanionHurt(LivingIncomingDamageEvent event) {
        // Unlike the player paths, this handler reads neither the config switch nor the cooldown
        // map. Repeat hits are held off only by the live DEFEND check.
        if (!(event.getEntity() instanceof WhispersEntity whispers)) return;
        // Only react while carrying a passenger.
        if (!whispers.isVehicle()) return;
        var attacker = event.getSource().getEntity();
        if (!(attacker instanceof Mob mobAttacker)) return;
        if (!ThreatSense.isHostile(mobAttacker, whispers.ownerPlayer())) return;
        long now = whispers.level().getGameTime();
        PendingAction current = liveAction(whispers, now);
        // A hit during a live DEFEND keeps the current target and expiry. Any other live action is
        // replaced.
        if (current != null && current.verb() == ActionVerb.DEFEND) return;
        whispers.setPlayerAttackTarget(mobAttacker);
        whispers.setPendingAction(
                PendingAction.of(ActionVerb.DEFEND, null, now, REFLEX_DURATION_TICKS));
        ZallaBex.LOGGER.info("[CombatReflex] companion hit while carrying -> put down and engage {}",
                BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).getPath());
    }

    /**
     * Records when the companion last took a knockback of at least
     * {@code KNOCKBACK_NOTE_MIN_STRENGTH}.
     */
    @SubscribeEvent
    public static void onCompanionKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof WhispersEntity whispers)) return;
        // Weaker knockbacks leave the recorded tick unchanged.
        if (event.getStrength() < KNOCKBACK_NOTE_MIN_STRENGTH) return;
        whispers.setLastKnockbackTick(whispers.level().getGameTime());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears both the cooldown and the ThreatSense state, so neither map keeps departed
        // players.
        LAST_REFLEX.remove(event.getEntity().getUUID());
        ThreatSense.forget(event.getEntity().getUUID());
    }

    /** {@code null} when no action is set or the set one already expired. */
    @Nullable
    private static PendingAction liveAction(WhispersEntity whispers, long now) {
        PendingAction a = whispers.getPendingAction();
        // Expiry is inclusive: an action with expiresAt 1300 is still live at tick 1300 and gone
        // at 1301.
        return (a != null && now <= a.expiresAt()) ? a : null;
    }

    /** Whether a live {@code DEFEND} or {@code HEAL} action is in progress. */
    private static boolean inFightOrHealing(WhispersEntity whispers, long now) {
        PendingAction a = liveAction(whispers, now);
        return a != null && (a.verb() == ActionVerb.DEFEND || a.verb() == ActionVerb.HEAL);
    }

    @Nullable
    private static WhispersEntity findWhispersOf(ServerPlayer player, ServerLevel level) {
        WhispersEntity w = CompanionPresence.of(player);
        // A companion in another level is treated as absent, so every handler skips it.
        return (w != null && w.level() == level) ? w : null;
    }
}
