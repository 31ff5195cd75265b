// Stand-in for Minecraft's Creeper: walks up to the nearest player, swells for 1.5 s within 3 blocks and explodes (hurts, no block damage).
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private static final float EXPLOSION_RADIUS = 3.0F;
    private int swell;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new SwellGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // A creeper does no melee damage; it only gets close.
    @Override
    public boolean doHurtTarget(net.minecraft.world.entity.Entity target) {
        return true;
    }

    @Override
    public void tick() {
        // Swells only through its goal here; in Minecraft a player can also light it with flint
        // and steel.
        if (isAlive() && !level().isClientSide()) {
            swell = Math.max(0, swell + swellDir);
            if (swell >= MAX_SWELL) {
                explode();
                return;
            }
        }
        super.tick();
    }

    // Living things within twice the power take up to 7 * 2 * power damage, less with distance, and are pushed away.
    private void explode() {
        double reach = EXPLOSION_RADIUS * 2.0;
        DamageSource source = damageSources().explosion(this, this);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach), e -> e != this)) {
            double dist = Math.sqrt(e.distanceToSqr(this));
            if (dist >= reach) {
                continue;
            }
            double impact = 1.0 - dist / reach;
            e.hurt(source, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = e.position().subtract(position()).normalize().scale(impact);
            e.setDeltaMovement(e.getDeltaMovement().add(push));
        }
        // Leaves no cloud, unlike Minecraft's creeper, which spreads its active potion effects in
        // a lingering cloud.
        discard();
    }

    // Stops and swells while its target is within 3 blocks and seen; shrinks back otherwise.
    private static final class SwellGoal extends Goal {
        private final Creeper creeper;

        SwellGoal(Creeper creeper) {
            this.creeper = creeper;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = creeper.getTarget();
            return creeper.swell > 0 || target != null && creeper.distanceToSqr(target) < 9.0;
        }

        @Override
        public void start() {
            creeper.getNavigation().stop();
        }

        @Override
        public void stop() {
            creeper.swellDir = -1;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = creeper.getTarget();
            boolean near = target != null && creeper.distanceToSqr(target) <= 49.0 && creeper.getSensing().hasLineOfSight(target);
            creeper.swellDir = near ? 1 : -1;
        }
    }
}
