// Stand-in for Minecraft's WalkNodeEvaluator: classifies a block cell for a walking mob (open, door, fence, water, blocked).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        // The door flags are applied here. Minecraft classifies a door from its block state alone
        // and applies canPassDoors and canOpenDoors later.
        if (state.getBlock() instanceof DoorBlock) {
            if (state.getValue(BlockStateProperties.OPEN)) return this.canPassDoors ? PathType.DOOR_OPEN : PathType.BLOCKED;
            if (!DoorBlock.isWoodenDoor(state)) return PathType.DOOR_IRON_CLOSED;
            return this.canOpenDoors && this.canPassDoors ? PathType.WALKABLE_DOOR : PathType.DOOR_WOOD_CLOSED;
        }
        if (state.getBlock() instanceof FenceGateBlock) {
            return state.getValue(BlockStateProperties.OPEN) ? PathType.OPEN : PathType.FENCE;
        }
        if (state.getBlock() instanceof TrapDoorBlock) return PathType.TRAPDOOR;
        if (state.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
        // Any cell with no collision counts as OPEN here. Minecraft also checks the block below
        // and more.
        return state.getCollisionShape(context.level(), pos).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}
