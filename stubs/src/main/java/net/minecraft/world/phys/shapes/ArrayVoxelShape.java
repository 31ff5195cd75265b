// Stand-in for Minecraft's ArrayVoxelShape: the plain box-list shape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

class ArrayVoxelShape extends VoxelShape {
    /**
     * Keeps a plain list of boxes, unlike Minecraft's, which is built from a voxel grid.
     */
    ArrayVoxelShape(List<AABB> boxes) {
        super(boxes);
    }
}
