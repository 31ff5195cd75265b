// Stand-in for Minecraft's EnderMan: a neutral mob that hits back whoever hurts it and teleports away from projectiles.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void registerGoals() {
        // Only a melee goal here; Minecraft's enderman also targets players who stare at it and
        // picks up and places blocks.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
    }

    // Projectiles never land: it teleports instead. Any other hit makes the attacker its target.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (source.getDirectEntity() instanceof Projectile) {
            teleport();
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
        }
        return hurt;
    }

    // Up to 16 blocks away on open ground (two free blocks over a solid one).
    private void teleport() {
        for (int i = 0; i < 16; i++) {
            double x = getX() + (random.nextDouble() - 0.5) * 32.0;
            double z = getZ() + (random.nextDouble() - 0.5) * 32.0;
            BlockPos feet = BlockPos.containing(x, getY(), z);
            if (!level().getBlockState(feet.below()).isAir() && level().getBlockState(feet).isAir()
                    && level().getBlockState(feet.above()).isAir()) {
                teleportTo(x, feet.getY(), z);
                return;
            }
        }
    }
}
