package com.zallabex.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Ground navigation tuned for the companion: it paths through closed fence gates
 * instead of treating every gate as a wall.
 */
public class WhispersNavigation extends GroundPathNavigation {

    public WhispersNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // The navigation's own evaluator must be the instance handed to the PathFinder, so door
        // settings apply to the paths it builds.
        this.nodeEvaluator = new FenceGateAwareEvaluator();
        // Passing doors does not turn on the gate re-typing below; that depends on canOpenDoors.
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    /**
     * A closed fence gate is examined as a FENCE node by the walker. We re-type it
     * as a walkable door when the evaluator is allowed to open doors.
     */
    static class FenceGateAwareEvaluator extends WalkNodeEvaluator {
        @Override
        public PathType getPathType(PathfindingContext context, int x, int y, int z) {
            PathType type = super.getPathType(context, x, y, z);
            if (type == PathType.FENCE && this.canOpenDoors()) {
                BlockState state = context.getBlockState(new BlockPos(x, y, z));
                // Only closed fence gates are re-typed. Fences, walls and other FENCE blocks stay
                // impassable.
                if (state.getBlock() instanceof FenceGateBlock && !state.getValue(BlockStateProperties.OPEN)) {
                    return PathType.WALKABLE_DOOR;
                }
            }
            return type;
        }
    }
}
