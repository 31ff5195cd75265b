// Stand-in for Minecraft's ProjectileUtil: makes mob arrows and finds what a projectile's next move hits.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowStack, float velocity, @Nullable ItemStack weapon) {
        ItemStack pickup = arrowStack.copy();
        pickup.setCount(1);
        // Always a plain arrow; Minecraft lets the arrow item in the stack make its own kind, such
        // as a spectral arrow.
        Arrow arrow = new Arrow(shooter.level(), shooter, pickup, weapon);
        // No difficulty-based random bonus, unlike Minecraft, which adds one to velocity times
        // two.
        arrow.setBaseDamage(velocity * 2.0F);
        return arrow;
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.level();
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult blockHit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (blockHit.getType() != HitResult.Type.MISS) to = blockHit.getLocation();
        EntityHitResult entityHit = null;
        double best = Double.MAX_VALUE;
        AABB sweep = projectile.getBoundingBox().expandTowards(motion).inflate(1.0);
        for (Entity entity : level.getEntities(projectile, sweep, filter::test)) {
            double t = enterFraction(entity.getBoundingBox().inflate(0.3), from, to);
            if (t >= 0.0 && t < best) {
                best = t;
                entityHit = new EntityHitResult(entity, from.add(to.subtract(from).scale(t)));
            }
        }
        return entityHit != null ? entityHit : blockHit;
    }

    // Fraction (0..1) of the segment from->to at which it enters the box, -1 if it misses or starts inside (it never enters).
    private static double enterFraction(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)) return -1.0;
        double tMin = 0.0, tMax = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return -1.0;
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1.0;
        }
        return tMin;
    }
}
