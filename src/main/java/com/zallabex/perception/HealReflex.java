package com.zallabex.perception;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.presence.CompanionPresence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Reflex — heal close-range distress.
 *
 * <p>Hooks NF's {@link LivingIncomingDamageEvent}. When a player's health is about to drop
 * to {@link #LOW_HP_THRESHOLD} or below _and_ Whispers is within {@link #MAX_REFLEX_DISTANCE}
 * and not mid-commission, queue a {@link ActionVerb#HEAL} reflex on her {@code PendingAction}.
 *
 * <p>If the predicted health is at or below 0 and the damage doesn't bypass invulnerability,
 * the event is also canceled. Deep wounds (≤4 HP after the hit) are tagged in the log line.
 */
public final class HealReflex {

    /** Lifetime of the queued HEAL reflex. */
    private static final int REFLEX_DURATION_TICKS = 300;
    /** Health threshold (in half-hearts) at which the reflex fires. 6 = three hearts. */
    private static final int LOW_HP_THRESHOLD = 6;
    /** ≤4 HP after the hit (≤2 hearts) ⇒ tagged as a deep wound. */
    private static final int DEEP_WOUND_HP = 4;
    /** Same envelope as the hunger reflex: don't reach across the world. */
    private static final double MAX_REFLEX_DISTANCE = 16.0;

    private HealReflex() {}

    @SubscribeEvent
    public static void onPlayerHurt(LivingIncomingDamageEvent event) {
        if (!Config.HEAL_REFLEX_ENABLED.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isCreative()) return;

        // The hit is weighed before it lands. Example: 10 HP taking 5 gives 5, which is ≤ 6 and
        // goes on, while taking 3 gives 7 and returns here.
        float predictedHp = player.getHealth() - event.getAmount();
        if (predictedHp > LOW_HP_THRESHOLD) return;

        var level = player.serverLevel();
        var whispers = findWhispersOf(player, level);
        if (whispers == null) return;
        // The commission and distance gates come before the cancel, so a death is only intercepted
        // when she is free and within 16 blocks.
        if (whispers.isOnActiveCommission()) return; // she's working
        if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) return;

        // If the hit would kill the player AND Whispers is in-envelope, intercept death.
        boolean willDie = predictedHp <= 0;
        // Only a hit that would drop health to 0 or below is cancelled, and never one tagged
        // BYPASSES_INVULNERABILITY. A cancelled hit deals no damage at all.
        if (willDie && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            ZallaBex.LOGGER.info("[HealReflex] lethal hit on {} intercepted ({} dmg at {} HP)",
                player.getGameProfile().getName(), event.getAmount(), player.getHealth());
        }

        // Don't clobber a live HEAL reflex.
        long now = level.getGameTime();
        var existing = whispers.getPendingAction();
        // A HEAL counts as live up to and including its expiresAt tick. An expired HEAL, or any
        // other verb, falls through and is overwritten.
        if (existing != null && existing.verb() == ActionVerb.HEAL && now <= existing.expiresAt()) {
            return;
        }

        // This replaces whatever action was pending, so a low-health hit takes priority over any
        // non-HEAL action queued earlier.
        whispers.setPendingAction(PendingAction.of(ActionVerb.HEAL, null, now, REFLEX_DURATION_TICKS));
        ZallaBex.LOGGER.info(
            "[HealReflex] {} predicted HP {} <= {} -> Whispers throwing healing potion{}",
            player.getGameProfile().getName(),
            predictedHp,
            LOW_HP_THRESHOLD,
            predictedHp <= DEEP_WOUND_HP ? " [DeepWound]" : ""
        );
    }

    @Nullable
    private static WhispersEntity findWhispersOf(ServerPlayer player, ServerLevel level) {
        WhispersEntity w = CompanionPresence.of(player);
        // Her level must be the player's, because the distance checks only mean anything within
        // one level.
        return (w != null && w.level() == level) ? w : null;
    }
}
