package com.zallabex.perception;

import com.zallabex.entity.WhispersEntity;
import com.zallabex.presence.CompanionPresence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws aggro off the player. When {@link LivingChangeTargetEvent} fires on a mob whose new
 * target is a player the mob is {@link ThreatSense#isHostile hostile} to, and Whispers is in
 * combat mode and within {@link #TAUNT_RANGE} of the mob, swap the target to Whispers.
 */
public final class TauntListener {

    /** Maximum distance between Whispers and the mob for the taunt to apply. */
    private static final double TAUNT_RANGE = 16.0;

    private TauntListener() {}

    @SubscribeEvent
    public static void onMobTargetChanged(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        // This also guards the ServerLevel cast further down.
        if (mob.level().isClientSide()) return;
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (!(newTarget instanceof ServerPlayer player)) return;
        // Declared hostiles always pass. Other mobs pass only on a verdict already in the
        // ThreatSense ledger.
        if (!ThreatSense.isHostile(mob, player)) return;

        var whispers = findWhispersOf(player, (ServerLevel) mob.level());
        if (whispers == null) return;

        // Only steal aggro if Whispers is actually in combat mode.
        if (whispers.getCombatOwner() == null) return;
        // Any non-null combat owner counts as combat mode; it is not compared with this player.
        if (whispers.distanceTo(mob) > TAUNT_RANGE) return;

        // The mob targets her instead of the player. Nothing else about the event changes.
        event.setNewAboutToBeSetTarget(whispers);
    }

    @Nullable
    private static WhispersEntity findWhispersOf(ServerPlayer player, ServerLevel level) {
        WhispersEntity w = CompanionPresence.of(player);
        // Her level is compared to the mob's level by identity, so she must be in the same level
        // for the taunt to apply.
        return (w != null && w.level() == level) ? w : null;
    }
}
