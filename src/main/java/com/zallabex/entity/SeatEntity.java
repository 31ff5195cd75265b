/*
 * A physics-free entity whose only job is to carry a sitting rider. On the server its tick
 * discards it as soon as it has no passengers, and its dismount override searches upward for a
 * standing spot. It defines no synced data and reads and writes nothing in its save data.
 */
package com.zallabex.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An invisible seat the companion rides while sitting on the ground or on furniture. SitGoal
 * spawns one per sit and discards it when she stands; it is never saved, and on the server it
 * removes itself as soon as nobody sits on it, so a lost seat cannot linger.
 */
public class SeatEntity extends Entity {

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, block collision does not shift the seat off the spot where it was
        // spawned.
        this.noPhysics = true;
    }

    @Override
    public void tick() {
        super.tick();
        // A seat spawned empty is discarded on its first server tick, so the rider has to be
        // mounted before that tick runs.
        if (!level().isClientSide && getPassengers().isEmpty()) {
            discard();
        }
    }

    /**
     * The rider gets up standing on the surface she sat on: the seat itself lies under it, so the
     * first free spot from the seat's block upward.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockPos.MutableBlockPos p = blockPosition().mutable();
        // Tries the seat's block and the two blocks above it, three spots in all, before falling
        // back to the default dismount location.
        for (int i = 0; i < 3; i++, p.move(Direction.UP)) {
            Vec3 spot = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), p, true);
            if (spot != null) return spot;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * The read and write methods are empty, so the seat holds no state of its own.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
