// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Gives the stored unmodifiable list; Minecraft builds a fresh list on each call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    // Highest coordinate along the axis over all boxes; an empty shape gives -infinity.
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> b.maxX;
                case Y -> b.maxY;
                case Z -> b.maxZ;
            });
        }
        return max;
    }
}
