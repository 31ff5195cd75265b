// Stand-in for Minecraft's PathFinder: builds a straight, ground-following line of nodes toward the nearest target.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;

public class PathFinder {
    private static final int MAX_FALL = 3;
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * This stub walks a straight line toward the nearest target instead of running Minecraft's A*
     * search, so it stops at the first wall or too-deep drop rather than routing around it.
     */
    public Path findPath(CollisionGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy) {
        BlockPos start = mob.blockPosition();
        BlockPos target = null;
        double best = Double.MAX_VALUE;
        for (BlockPos t : targets) {
            double dx = t.getX() - start.getX(), dy = t.getY() - start.getY(), dz = t.getZ() - start.getZ();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                target = t;
            }
        }
        if (target == null) return null;
        PathfindingContext context = new PathfindingContext(level, mob);
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        List<Node> nodes = new ArrayList<>();
        Node node = new Node(start.getX(), start.getY(), start.getZ());
        nodes.add(node);
        int dx = target.getX() - start.getX(), dz = target.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        for (int i = 1; i <= steps && node.distanceManhattan(target) > accuracy; i++) {
            if (i > maxRange || nodes.size() >= this.maxVisitedNodes) break;
            int x = start.getX() + Math.round((float) dx * i / steps);
            int z = start.getZ() + Math.round((float) dz * i / steps);
            Integer y = standingY(context, x, node.y, z, height);
            if (y == null) break;
            node = new Node(x, y, z);
            nodes.add(node);
        }
        return new Path(nodes, target, node.distanceManhattan(target) <= accuracy);
    }

    // Feet level in column (x, z) reachable from fromY: same level, one step up, or a fall of up to MAX_FALL.
    private Integer standingY(PathfindingContext context, int x, int fromY, int z, int height) {
        int y = fromY;
        if (!passable(context, x, y, z, height)) {
            if (!passable(context, x, y + 1, z, height)) return null;
            return y + 1;
        }
        for (int fall = 0; this.nodeEvaluator.getPathType(context, x, y - 1, z) == PathType.OPEN; fall++) {
            if (fall >= MAX_FALL) return null;
            y--;
        }
        return y;
    }

    private boolean passable(PathfindingContext context, int x, int y, int z, int height) {
        for (int h = 0; h < height; h++) {
            if (this.nodeEvaluator.getPathType(context, x, y + h, z).getMalus() < 0.0F) return false;
        }
        return true;
    }
}
