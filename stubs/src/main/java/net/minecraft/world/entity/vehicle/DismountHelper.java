// Stand-in for Minecraft's DismountHelper: finds free spots where a rider can get off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DismountHelper {
    // A floor height is usable when finite and below one block (higher means the cell above is the floor).
    public static boolean isBlockFloorValid(double height) {
        return !Double.isInfinite(height) && height < 1.0;
    }

    public static boolean canDismountTo(CollisionGetter level, LivingEntity passenger, AABB box) {
        return level.noCollision(passenger, box);
    }

    // The feet position on the floor of this cell where an entity of this type fits, or null.
    @Nullable
    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean ignoreRestrictions) {
        // ignoreRestrictions is not read here, while Minecraft uses it to skip the check for
        // blocks dangerous to the entity type.
        double floor = level.getBlockFloorHeight(pos);
        if (!isBlockFloorValid(floor)) {
            return null;
        }
        Vec3 spot = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(spot);
        return level.noCollision(box) ? spot : null;
    }
}
