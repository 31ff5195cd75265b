// Stand-in for Minecraft's MeleeAttackGoal: walk up to the target and hit it once it is in reach, one swing a second.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    private static final int REPATH_TICKS = 10;
    protected final PathfinderMob mob;
    private final double speedModifier;
    private int ticksUntilNextAttack;
    private int ticksUntilRepath;

    /**
     * followingTargetEvenIfNotSeen is ignored in this stub; in Minecraft, when it is false the
     * goal stops once the mob's path is done.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.getNavigation().createPath(target, 0) != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        ticksUntilRepath = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (--ticksUntilRepath <= 0) {
            ticksUntilRepath = REPATH_TICKS;
            mob.getNavigation().moveTo(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        // Hits without a line-of-sight check here, while Minecraft's goal also needs the mob to
        // see its target.
        if (ticksUntilNextAttack <= 0 && isWithinMeleeAttackRange(target)) {
            ticksUntilNextAttack = adjustedTickDelay(ATTACK_INTERVAL);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }

    // Reach: the mob's box grown by its own width sideways touches the target's box.
    protected boolean isWithinMeleeAttackRange(LivingEntity target) {
        return mob.getBoundingBox().inflate(mob.getBbWidth() * 0.5 + 0.3, 0.0, mob.getBbWidth() * 0.5 + 0.3)
                .intersects(target.getBoundingBox());
    }
}
