// Stand-in for Minecraft's RangedBowAttackGoal: close in to bow range, draw for a second and shoot, then wait.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private static final int DRAW_TICKS = 20;
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only the main hand counts here; Minecraft's goal also accepts a bow held in the off
        // hand.
        return mob.getTarget() != null && mob.getTarget().isAlive() && mob.getMainHandItem().getItem() instanceof BowItem;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return canUse() && !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Override
    public void stop() {
        attackTime = -1;
        mob.stopUsingItem();
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * No strafing and no wait for the target to stay in sight here; Minecraft's goal circles a
     * close target and draws only after seeing it for a while.
     */
    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        boolean inRange = mob.distanceToSqr(target) <= attackRadiusSqr && mob.getSensing().hasLineOfSight(target);
        if (inRange) {
            mob.getNavigation().stop();
        } else {
            mob.getNavigation().moveTo(target, speedModifier);
        }
        if (mob.isUsingItem()) {
            if (!inRange) {
                mob.stopUsingItem();
            } else if (mob.getTicksUsingItem() >= DRAW_TICKS) {
                float power = BowItem.getPowerForTime(mob.getTicksUsingItem());
                mob.stopUsingItem();
                mob.performRangedAttack(target, power);
                attackTime = attackIntervalMin;
            }
        } else if (--attackTime <= 0 && inRange) {
            mob.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }
}
