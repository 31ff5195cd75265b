// Stand-in for Minecraft's CollisionGetter: block collision tests for boxes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public interface CollisionGetter extends BlockGetter {
    // Free of block collision: no block shape in the cells the box covers intersects it.
    default boolean noCollision(AABB box) {
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY) - 1;
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX);
        int y1 = (int) Math.floor(box.maxY);
        int z1 = (int) Math.floor(box.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    for (AABB part : getBlockState(cursor).getCollisionShape(this, cursor).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    default boolean noCollision(@Nullable Entity entity, AABB box) {
        // The entity is ignored and only block shapes count here; Minecraft's check also covers
        // other entities' hard hitboxes and, for an entity, the world border.
        return noCollision(box);
    }
}
