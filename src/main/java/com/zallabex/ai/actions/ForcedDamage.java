package com.zallabex.ai.actions;

import com.zallabex.entity.WhispersEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Deals a fixed amount of damage: the normal hurt call runs first, and if armour, resistance or
 * invulnerability took anything off, the missing health is removed directly.
 *
 * <p>Arrows tagged with {@link #tagArrow} deal their stored damage this way to any living target
 * that is neither a player nor a companion.
 */
public final class ForcedDamage {

	private static final String ARROW_DAMAGE_KEY = "koa_forced_damage";

	private ForcedDamage() {
	}

	public static void tagArrow(AbstractArrow arrow, float damage) {
		arrow.getPersistentData().putFloat(ARROW_DAMAGE_KEY, damage);
	}

	public static void apply(LivingEntity target, DamageSource source, float amount) {
		float before = target.getHealth();
		// Clears the post-hit invulnerability window so an earlier hit cannot swallow this hurt
		// call.
		target.invulnerableTime = 0;
		target.hurt(source, amount);
		float dealt = before - target.getHealth();
		// The 0.01 margin absorbs float rounding. If the normal hurt call took the full amount,
		// nothing more is done.
		if (dealt + 0.01F >= amount) return;

		// Counted from the health before the hit, so the total loss is exactly amount. Example:
		// before 20, amount 12, hurt took only 6: health is set to 8.
		float remaining = before - amount;
		if (remaining <= 0) {
			target.setHealth(0);
			target.die(source);
		} else target.setHealth(remaining);
	}

	@SubscribeEvent
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		if (!(event.getProjectile() instanceof AbstractArrow arrow)) {
			return;
		}
		if (arrow.level().isClientSide()) {
			return;
		}
		// Untagged arrows read 0 here and are left to vanilla handling.
		float damage = arrow.getPersistentData().getFloat(ARROW_DAMAGE_KEY);
		if (damage <= 0) {
			return;
		}
		if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
			return;
		}
		if (!(hit.getEntity() instanceof LivingEntity target)) {
			return;
		}
		if (target instanceof Player || target instanceof WhispersEntity) {
			return;
		}

		DamageSource source = arrow.getOwner() instanceof ServerPlayer player
				? player.damageSources().playerAttack(player)
				: target.damageSources().arrow(arrow, arrow.getOwner());
		apply(target, source, damage);
		// Discarding the arrow and cancelling the event stops the vanilla impact from damaging the
		// target a second time.
		arrow.discard();
		event.setCanceled(true);
	}
}
