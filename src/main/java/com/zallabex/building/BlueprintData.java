/*
 * Holds one buildable structure: its id, display name, bounding size, placement entries, front
 * direction and floor layer. The constructor copies the entry list into an unmodifiable list, so
 * later changes to the caller's list don't reach it, and every accessor only reads the stored
 * fields.
 */
package com.zallabex.building;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable blueprint definition.
 *
 * <p>Entries are pre-sorted into build order by {@link BuildPlanner} before
 * construction.
 */
public final class BlueprintData {

    /** A single block assignment: relative position + exact BlockState + optional NBT. */
    public record PlaceEntry(BlockPos relativePos, BlockState state,
                             @org.jetbrains.annotations.Nullable CompoundTag nbt) {}

    private final String id;
    private final String displayName;
    private final Vec3i size;
    private final List<PlaceEntry> entries;  // immutable, sorted
    private final int frontRotation;         // 0=south, 1=west, 2=north, 3=east
    private final int floorLevel;            // Y layer of the floor

    /**
     * Leaves floorLevel at 0, the bottom layer.
     */
    public BlueprintData(String id, String displayName, Vec3i size,
                        List<PlaceEntry> entries, int frontRotation) {
        this(id, displayName, size, entries, frontRotation, 0);
    }

    public BlueprintData(String id, String displayName, Vec3i size,
                        List<PlaceEntry> entries, int frontRotation, int floorLevel) {
        this.id = id;
        this.displayName = displayName;
        this.size = size;
        // List.copyOf throws a NullPointerException on any null element and keeps the given order,
        // so callers must pass entries that are already in build order.
        this.entries = List.copyOf(entries);
        this.frontRotation = frontRotation;
        this.floorLevel = floorLevel;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public Vec3i size() { return size; }
    public List<PlaceEntry> entries() { return entries; }
    public int frontRotation() { return frontRotation; }
    public int floorLevel() { return floorLevel; }
    /**
     * Counts entries rather than inspecting their states, so it is simply the size of the list the
     * caller supplied.
     */
    public int solidCount() { return entries.size(); }
}
