package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Healing flow: she walks within throwing range of the player and throws a strong-healing
 * splash potion, whose splash only reaches players and inverted-heal mobs. A fixed heal of
 * {@link #HEAL_HP_AT_MAX} HP is applied to the player at the moment of the throw, and the
 * undead around the player are recorded for the event log sent when the goal stops.
 *
 * <p>The action completes the moment the potion leaves her hand.
 */
public class HealPlayerGoal extends AbstractActionGoal {
	private static final double THROW_RANGE_SQR = 6.0 * 6.0;     // ~6 blocks
	private static final double MOVE_SPEED = 1.25;
	private static final float THROW_VELOCITY = 0.75F;
	private static final float THROW_INACCURACY = 0.0F;          // straight aim at player.
	private static final double UNDEAD_SCAN_RADIUS = 5.0;

	/**
	 * Hardcoded heal on throw (8.0F = 4 hearts). Change this if you swap the potion type.
	 */
	private static final int HEAL_HP_AT_MAX = 8;

	/**
	 * Hardcoded potion — Strong Healing.
	 */
	private static final Holder<Potion> HEAL_POTION = Potions.STRONG_HEALING;
	private static final String POTION_TYPE_ID = "minecraft:strong_healing";

	private boolean thrown;
	private String[] undeadHitSnapshot;

	public HealPlayerGoal(WhispersEntity mob) {
		super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	protected ActionVerb expectedVerb() {
		return ActionVerb.HEAL;
	}

	@Override
	protected boolean canStartAction() {
		// Always startable. A missing target is handled in tick().
		return true;
	}

	@Override
	protected boolean canContinueAction() {
		return !thrown;
	}

	@Override
	public void start() {
		thrown = false;
		undeadHitSnapshot = null;
	}

	@Override
	public void tick() {
		if (thrown || target == null) return;

		this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

		double distSqr = this.mob.distanceToSqr(target);
		if (distSqr > THROW_RANGE_SQR) {
			this.mob.getNavigation().moveTo(target, MOVE_SPEED);
			return;
		}

		this.mob.getNavigation().stop();
		throwHealingPotion();
		// Once thrown, canContinueAction() is false, so the goal stops and onStop() posts the log.
		thrown = true;
	}

	private void throwHealingPotion() {
		// The bottle carries only the healing colour, no potion, so the vanilla splash applies
		// nothing itself; the effect comes from PlayerSplash's filtered splash.
		ItemStack splash = new ItemStack(Items.SPLASH_POTION);
		splash.set(DataComponents.POTION_CONTENTS,
				new PotionContents(Optional.empty(),
						Optional.of(PotionContents.getColor(HEAL_POTION)),
						List.of()));
		// PlayerSplash overrides canHitEntity to refuse everyone but players, so the bottle
		// can only collide with a player.
		ThrownPotion potion = new PlayerSplash(mob.level(), mob);
		potion.setItem(splash);
		double dx = target.getX() - mob.getX();
		// Aims about 1.1 below the player's eyes, near the chest. Lifting dy by 20% of the
		// horizontal distance offsets the bottle's drop: 5 blocks away raises the aim by 1 block.
		double dy = target.getEyeY() - 1.1 - mob.getY();
		double dz = target.getZ() - mob.getZ();
		double horizDist = Math.sqrt(dx * dx + dz * dz);
		potion.shoot(dx, dy + horizDist * 0.2, dz, THROW_VELOCITY, THROW_INACCURACY);
		mob.level().addFreshEntity(potion);
		mob.swing(InteractionHand.MAIN_HAND);
		mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
				SoundEvents.WITCH_THROW, SoundSource.NEUTRAL, 0.6F, 0.9F);

		// Reliable heal applied immediately, matching the action-completes-at-throw contract.
		target.heal((float) HEAL_HP_AT_MAX);

		// Capture nearby undead for the event log.
		snapshotUndeadAround(target);
	}

	/**
	 * Thrown healing potion that may only collide with players and applies the healing
	 * through its own splash, limited to players and inverted-heal mobs.
	 */
	private static final class PlayerSplash extends ThrownPotion {
		PlayerSplash(Level level, LivingEntity shooter) {
			super(level, shooter);
		}

		@Override
		protected boolean canHitEntity(Entity entity) {
			// Non-players are refused outright. Players still go through the vanilla hit checks.
			return entity instanceof Player && super.canHitEntity(entity);
		}

		@Override
		protected void onHit(HitResult result) {
			// Effects are applied on the server only. The client copy of the entity applies
			// nothing.
			if (!this.level().isClientSide()) {
				// Apply the healing only to players and inverted-heal mobs around the impact.
				applyFilteredSplash(result);
			}
			// Runs after the filtered splash. The vanilla hit handling then finishes the impact;
			// the bottle has no potion, so that handling adds no effect of its own.
			super.onHit(result);
		}

		private void applyFilteredSplash(HitResult result) {
			Entity direct = result instanceof EntityHitResult hit ? hit.getEntity() : null;
			// The box reaches 4 blocks sideways and 2 vertically. The exact 4-block distance cut
			// follows below.
			var box = this.getBoundingBox().inflate(4.0, 2.0, 4.0);
			List<LivingEntity> caught = this.level().getEntitiesOfClass(LivingEntity.class, box,
					e -> (e instanceof Player || e.isInvertedHealAndHarm())
							&& !e.isSpectator() && e.isAffectedByPotions());
			for (LivingEntity entity : caught) {
				double distSqr = this.distanceToSqr(entity);
				// Anything 4 or more blocks from the bottle gets nothing.
				if (distSqr >= 4.0 * 4.0) continue;
				// A direct hit takes full strength; otherwise strength falls off linearly
				// with distance out to 4 blocks.
				double strength = entity == direct
						? 1.0
						: 1.0 - Math.sqrt(distSqr) / 4.0;
				// The effects and amplifier come from Strong Healing, so a different HEAL_POTION
				// changes the splash too. HEAL_HP_AT_MAX and POTION_TYPE_ID do not follow it.
				for (MobEffectInstance effect : HealPlayerGoal.HEAL_POTION.value().getEffects()) {
					MobEffect mobEffect = effect.getEffect().value();
					mobEffect.applyInstantenousEffect(
							this, this.getOwner(), entity, effect.getAmplifier(), strength);
				}
			}
		}
	}

	private void snapshotUndeadAround(Player player) {
		// The box extends 5 blocks in every direction around the player at throw time. It lists
		// nearby undead, not the ones the splash actually reached.
		AABB box = player.getBoundingBox().inflate(UNDEAD_SCAN_RADIUS);
		List<Mob> undead = mob.level().getEntitiesOfClass(Mob.class, box,
				m -> m.isAlive() && m.getType().is(EntityTypeTags.UNDEAD));
		if (undead.isEmpty()) {
			// An empty array instead of null, so the log always carries a list.
			undeadHitSnapshot = new String[0];
			return;
		}
		String[] ids = new String[undead.size()];
		for (int i = 0; i < undead.size(); i++) {
			ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(undead.get(i).getType());
			ids[i] = key != null ? key.toString() : "minecraft:unknown";
		}
		undeadHitSnapshot = ids;
	}

	@Override
	protected void onStop() {
		if (!thrown) return;

		Models.EventLog log = new Models.EventLog();
		log.kind = "health_potion_thrown";
		log.potionType = POTION_TYPE_ID;
		log.hpRestored = HEAL_HP_AT_MAX;
		log.undeadHit = undeadHitSnapshot != null ? undeadHitSnapshot : new String[0];
		Brain.postEventLog(mob.ownerId(), log);
	}
}
