package com.zallabex.compat;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * What we need from CasualSwing: recognizing its swing seat blocks and
 * vehicles, and telling whether a seat is ridden. The one reflective lookup
 * lives here, so a piece that moved in an update is handled in one place.
 */
public final class SwingSeatCompat {
    private static final String NAMESPACE = "casualswing";
    private static final String SEAT_SUFFIX = "_swing_seat";

    @Nullable private static Method originPosMethod;
    /**
     * Once set, the lookup is never retried this session.
     */
    private static boolean originPosLookupFailed;

    private SwingSeatCompat() {}

    /** Does this block state belong to a swing seat, whatever its variant. */
    public static boolean isSwingSeat(BlockState state) {
        var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Example: "casualswing:oak_swing_seat" matches. Any variant qualifies by namespace plus
        // suffix.
        return NAMESPACE.equals(key.getNamespace()) && key.getPath().endsWith(SEAT_SUFFIX);
    }

    public static boolean isCasualSwingVehicle(@Nullable Entity entity) {
        if (entity == null) return false;
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Every entity type in the CasualSwing namespace counts as a vehicle.
        return NAMESPACE.equals(key.getNamespace());
    }

    /** Maps the upper half of a two-block seat to its lower half, so both name the same seat. */
    public static BlockPos normalizeSeatPos(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // hasProperty comes first because getValue throws on a state without that property.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }

    /**
     * Whether a ridden CasualSwing vehicle within 3 blocks belongs to this
     * seat. A ridden vehicle that does not report its origin block is
     * treated as occupying the seat.
     */
    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        BlockPos seat = normalizeSeatPos(level, pos);
        // The seat block grown by 3 on every side: a 7×7×7 box.
        AABB box = new AABB(seat).inflate(3.0D);
        for (Entity e : level.getEntitiesOfClass(Entity.class, box, SwingSeatCompat::isCasualSwingVehicle)) {
            if (e.getPassengers().isEmpty()) continue;
            BlockPos origin = getOriginPos(e);
            // After the origin lookup has failed, any ridden CasualSwing vehicle in range marks
            // the seat occupied.
            if (origin == null || origin.equals(seat)) return true;
        }
        return false;
    }

    /** The vehicle's origin block via getOriginBlockPos, or null when that lookup fails. */
    @Nullable
    private static BlockPos getOriginPos(Entity seatEntity) {
        if (originPosLookupFailed) return null;
        try {
            if (originPosMethod == null || !originPosMethod.getDeclaringClass().isInstance(seatEntity)) {
                // Resolved from a vehicle and reused for later vehicles its declaring class covers.
                originPosMethod = seatEntity.getClass().getMethod("getOriginBlockPos");
            }
            return (BlockPos) originPosMethod.invoke(seatEntity);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Covers a missing method, a throwing call and a non-BlockPos result alike.
            originPosLookupFailed = true;
            return null;
        }
    }
}
