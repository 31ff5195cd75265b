package com.zallabex.ai.actions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Block reachability helpers. */
public final class BlockReach {

    private BlockReach() {}

    /**
     * True when both blocks directly above the position hold a fluid.
     */
    public static boolean isDeepSubmerged(BlockGetter level, BlockPos pos) {
        // Both cells above must hold fluid, so a single layer of water over the block does not
        // count.
        return !level.getFluidState(pos.above()).isEmpty()
                && !level.getFluidState(pos.above(2)).isEmpty();
    }

    /**
     * Occupancy view for line-of-sight: a cell is opaque when its block state
     * renders as a solid block.
     */
    public static BlockSight.Cells cells(BlockGetter level) {
        // One mutable probe is shared by every call of the returned view, so the view must not be
        // used from two threads at once.
        net.minecraft.core.BlockPos.MutableBlockPos probe =
                new net.minecraft.core.BlockPos.MutableBlockPos();
        return (x, y, z) -> {
            probe.set(x, y, z);
            return level.getBlockState(probe).isSolidRender(level, probe);
        };
    }
}
