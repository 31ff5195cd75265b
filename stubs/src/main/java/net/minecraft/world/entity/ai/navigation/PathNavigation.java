// Stand-in for Minecraft's PathNavigation: holds the mob's current path and steers it node by node via its MoveControl.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = this.createPathFinder((int) Math.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    public Path createPath(double x, double y, double z, int accuracy) {
        return this.createPath(Set.of(new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z))), accuracy);
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return this.createPath(Set.of(pos), accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return this.createPath(Set.of(entity.blockPosition()), accuracy);
    }

    protected Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty()) return null;
        if (this.path != null && !this.path.isDone() && targets.contains(this.path.getTarget())) return this.path;
        float maxRange = (float) this.mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        return this.pathFinder.findPath(this.level, this.mob, targets, maxRange, accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return this.moveTo(this.createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path newPath = this.createPath(entity, 1);
        return newPath != null && this.moveTo(newPath, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            this.path = null;
            return false;
        }
        if (!newPath.sameAs(this.path)) this.path = newPath;
        if (this.isDone()) return false;
        this.speedModifier = speed;
        return true;
    }

    public Path getPath() {
        return this.path;
    }

    /**
     * Steers from node to node only; Minecraft's tick also recomputes the path when blocks change
     * and detects a stuck mob.
     */
    public void tick() {
        if (this.isDone()) return;
        // Advance past every node the mob already stands in, then steer toward the next one.
        float width = this.mob.getBbWidth();
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        while (!this.path.isDone()) {
            Vec3 next = this.path.getNextEntityPos(this.mob);
            if (Math.abs(this.mob.getX() - next.x) >= reach || Math.abs(this.mob.getZ() - next.z) >= reach
                    || Math.abs(this.mob.getY() - next.y) >= 1.0) break;
            this.path.advance();
        }
        if (this.isDone()) return;
        Vec3 next = this.path.getNextEntityPos(this.mob);
        this.mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, this.speedModifier);
    }

    public boolean isDone() {
        return this.path == null || this.path.isDone();
    }

    public void stop() {
        this.path = null;
    }
}
