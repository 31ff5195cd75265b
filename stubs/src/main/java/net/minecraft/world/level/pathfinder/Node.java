// Stand-in for Minecraft's Node: one block cell of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/**
 * Equality is by identity here, while Minecraft's Node compares coordinates.
 */
public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() {
        return new BlockPos(this.x, this.y, this.z);
    }

    public int distanceManhattan(BlockPos pos) {
        return Math.abs(pos.getX() - this.x) + Math.abs(pos.getY() - this.y) + Math.abs(pos.getZ() - this.z);
    }
}
