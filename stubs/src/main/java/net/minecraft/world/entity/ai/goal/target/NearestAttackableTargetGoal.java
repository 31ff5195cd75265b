// Stand-in for Minecraft's NearestAttackableTargetGoal: a mob picks the nearest visible player in its follow range as its target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    private final boolean mustSee;
    private final int randomInterval;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
        this.randomInterval = reducedTickDelay(10);
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    // Looks now and then (1 in 10 ticks on average) for the nearest player it may attack.
    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) {
            return false;
        }
        // Only players are found here, whatever targetType is; Minecraft's goal searches other
        // entities of targetType when it is not a player class.
        Player nearest = mob.level().getNearestPlayer(mob, followRange());
        return targetType.isInstance(nearest) && canAttack(nearest);
    }

    @Override
    public void start() {
        // Minecraft sets the target that canUse found, but this stub looks up the nearest player
        // again.
        mob.setTarget(mob.level().getNearestPlayer(mob, followRange()));
    }

    // Keeps a living target that is still in range; a player turned creative or spectator is let go.
    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || mob.distanceToSqr(target) > followRange() * followRange()) {
            return false;
        }
        return !(target instanceof Player p) || !p.isCreative() && !p.isSpectator();
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }

    private boolean canAttack(LivingEntity target) {
        return target.isAlive() && (!mustSee || mob.getSensing().hasLineOfSight(target));
    }

    private double followRange() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }
}
