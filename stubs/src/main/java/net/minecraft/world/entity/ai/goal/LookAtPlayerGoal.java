// Stand-in for Minecraft's LookAtPlayerGoal: now and then the mob watches the nearest entity of a type for a few seconds.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected Entity lookAt;
    protected final float lookDistance;
    protected final Class<? extends LivingEntity> lookAtType;
    private final float probability = 0.02F;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.mob.getRandom().nextFloat() >= this.probability) return false;
        // In Minecraft the nearest-entity search that follows overwrites the target; here the
        // current target wins.
        if (this.mob.getTarget() != null) this.lookAt = this.mob.getTarget();
        else this.lookAt = this.nearest();
        return this.lookAt != null;
    }

    private Entity nearest() {
        // Unlike Minecraft, candidates need no line of sight to the mob.
        List<? extends LivingEntity> found = this.mob.level().getEntitiesOfClass(this.lookAtType,
                this.mob.getBoundingBox().inflate(this.lookDistance, 3.0, this.lookDistance),
                e -> e != this.mob && e.isAlive() && !e.isSpectator());
        Entity best = null;
        double bestDist = (double) this.lookDistance * this.lookDistance;
        for (LivingEntity e : found) {
            double d = this.mob.distanceToSqr(e);
            if (d <= bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.lookAt.isAlive()) return false;
        if (this.mob.distanceToSqr(this.lookAt) > (double) (this.lookDistance * this.lookDistance)) return false;
        return this.lookTime > 0;
    }

    @Override
    public void start() {
        this.lookTime = this.adjustedTickDelay(40 + this.mob.getRandom().nextInt(40));
    }

    @Override
    public void stop() {
        this.lookAt = null;
    }

    @Override
    public void tick() {
        if (this.lookAt.isAlive()) {
            this.mob.getLookControl().setLookAt(this.lookAt.getX(), this.lookAt.getEyeY(), this.lookAt.getZ());
            --this.lookTime;
        }
    }
}
