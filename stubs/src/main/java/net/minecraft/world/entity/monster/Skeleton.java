// Stand-in for Minecraft's Skeleton: an undead archer that shoots arrows at the nearest player from up to 15 blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Skeleton extends Monster implements RangedAttackMob {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        // A skeleton spawns with its bow in hand.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /**
     * Only these two goals are registered; Minecraft's skeleton also strolls, looks at players,
     * flees sunlight and wolves, and strikes back when hurt.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new RangedBowAttackGoal<>(this, 1.0, 20, 15.0F));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Aims at a third of the target's height, a little above for the drop; normal difficulty spread.
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), velocity, getMainHandItem());
        double dx = target.getX() - getX();
        double dy = target.getY(1.0 / 3.0) - arrow.getY();
        double dz = target.getZ() - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        arrow.shoot(dx, dy + flat * 0.2, dz, 1.6F, 6.0F);
        level().addFreshEntity(arrow);
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        return true;
    }
}
