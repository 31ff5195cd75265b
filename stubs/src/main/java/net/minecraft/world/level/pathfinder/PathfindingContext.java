// Stand-in for Minecraft's PathfindingContext: the level and mob a node evaluator reads blocks for.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final CollisionGetter level;

    /**
     * The mob is ignored here, while Minecraft's context keeps the mob's block position.
     */
    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
    }

    public CollisionGetter level() {
        return this.level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.level.getBlockState(pos);
    }
}
