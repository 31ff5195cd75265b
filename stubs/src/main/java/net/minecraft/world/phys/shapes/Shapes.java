// Stand-in for Minecraft's Shapes: factory for voxel shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new ArrayVoxelShape(List.of());
    private static final VoxelShape BLOCK = new ArrayVoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * This stub takes any bounds, unlike Minecraft, which throws when a min exceeds its max.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new ArrayVoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }
}
