/*
 * Backs CarryFlight's World with a live Level: a column's surface is the MOTION_BLOCKING heightmap
 * height, and a cell is standable when DismountHelper finds a safe spot there for a player.
 */
package com.zallabex.ai.actions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CarryTerrain implements CarryFlight.World {

    private final Level level;

    public CarryTerrain(Level level) {
        this.level = level;
    }

    @Override
    public int surface(int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    @Override
    public boolean standable(int x, int y, int z) {
        return standAt(new BlockPos(x, y, z)) != null;
    }

    @Nullable
    public Vec3 standAt(BlockPos pos) {
        return DismountHelper.findSafeDismountLocation(EntityType.PLAYER, level, pos, true);
    }

    public Vec3 landing(BlockPos home) {
        int[] cell = CarryFlight.landing(this, home.getX(), home.getY(), home.getZ());
        BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
        Vec3 feet = standAt(pos);
        // The cell from CarryFlight may not be standable, since its last resort is the home cell
        // itself, so the cell's bottom centre is used when no safe spot exists.
        return feet != null ? feet : Vec3.atBottomCenterOf(pos);
    }
}
