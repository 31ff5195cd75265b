package com.zallabex.building;

import com.zallabex.ZallaBex;
import com.zallabex.building.BlueprintData.PlaceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Parses Litematica (.litematic) blueprint files into {@link BlueprintData}.
 *
 * <p>Loads litematic files with potentially multiple regions, merges all
 * regions into a unified coordinate space, and extracts placable blocks
 * while filtering out air, structure_void, and unrecognized blocks.
 *
 * <p>Regions: each region has Position (corner), Size (may be negative),
 * packed BlockStates array, and a BlockStatePalette. Block entities are
 * stored per-region under TileEntities.
 */
final class BlueprintParserLitematic {

    /** Largest accepted size along any axis. */
    private static final int MAX_DIM = 48;

    /**
     * Static entry point only; instances are never created.
     */
    private BlueprintParserLitematic() {}

    /**
     * Returns null when the file has no regions, exceeds the size limit or yields no placeable
     * blocks.
     */
    @Nullable
    static BlueprintData parse(CompoundTag root, String id, String displayName, @Nullable Integer floorOverride, @Nullable Integer frontOverride) {
        // Validate structure
        if (!root.contains("Regions", Tag.TAG_COMPOUND)) {
            ZallaBex.LOGGER.warn("[LitematicParser] '{}' missing Regions — skipped", id);
            return null;
        }

        CompoundTag regionsTag = root.getCompound("Regions");
        Set<String> regionNames = regionsTag.getAllKeys();
        if (regionNames.isEmpty()) {
            ZallaBex.LOGGER.warn("[LitematicParser] '{}' has no regions — skipped", id);
            return null;
        }

        // Calculate total bounding box across all regions
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // First pass only measures the merged bounds, so the size limit is enforced before any
        // block data is decoded.
        for (String regionName : regionNames) {
            CompoundTag region = regionsTag.getCompound(regionName);
            CompoundTag posTag = region.getCompound("Position");
            CompoundTag sizeTag = region.getCompound("Size");

            int px = posTag.getInt("x");
            int py = posTag.getInt("y");
            int pz = posTag.getInt("z");
            int sx = sizeTag.getInt("x");
            int sy = sizeTag.getInt("y");
            int sz = sizeTag.getInt("z");

            // A negative size along an axis means the region extends from
            // Position in the -axis direction. Normalize to a proper min
            // corner + positive size.
            int rx = (sx < 0) ? px + sx + 1 : px;
            int ry = (sy < 0) ? py + sy + 1 : py;
            int rz = (sz < 0) ? pz + sz + 1 : pz;
            minX = min(minX, rx);
            minY = min(minY, ry);
            minZ = min(minZ, rz);
            // Max is exclusive: Position x=10, Size x=-3 gives min 8 and max 8+3=11, so width
            // 11-8=3 covers blocks 8, 9 and 10.
            maxX = max(maxX, rx + abs(sx));
            maxY = max(maxY, ry + abs(sy));
            maxZ = max(maxZ, rz + abs(sz));
        }

        // Bounds span every region, including empty space between them.
        int totalW = maxX - minX;
        int totalH = maxY - minY;
        int totalL = maxZ - minZ;

        // Enforce 48³ max
        if (totalW > MAX_DIM || totalH > MAX_DIM || totalL > MAX_DIM) {
            ZallaBex.LOGGER.warn("[LitematicParser] '{}' exceeds {}³ limit ({}x{}x{}) — skipped",
                    id, MAX_DIM, totalW, totalH, totalL);
            return null;
        }

        // Parse each region and collect blocks
        List<PlaceEntry> raw = new ArrayList<>();
        int skippedUnknown = 0;

        // Second pass re-reads each region's Position and Size rather than reusing the first pass.
        for (String regionName : regionNames) {
            CompoundTag region = regionsTag.getCompound(regionName);
            CompoundTag posTag = region.getCompound("Position");
            CompoundTag sizeTag = region.getCompound("Size");

            int px = posTag.getInt("x");
            int py = posTag.getInt("y");
            int pz = posTag.getInt("z");
            int sx = sizeTag.getInt("x");
            int sy = sizeTag.getInt("y");
            int sz = sizeTag.getInt("z");

            // abs(): sizes may be negative
            int absX = abs(sx);
            int absY = abs(sy);
            int absZ = abs(sz);
            // A zero-size region has no blocks but was still counted in the merged bounds above.
            if (absX == 0 || absY == 0 || absZ == 0) continue;

            // Normalized min corner for this region (see min/max block above)
            int originX = (sx < 0) ? px + sx + 1 : px;
            int originY = (sy < 0) ? py + sy + 1 : py;
            int originZ = (sz < 0) ? pz + sz + 1 : pz;

            // Read palette
            ListTag paletteTag = region.getList("BlockStatePalette", Tag.TAG_COMPOUND);
            // Regions with an empty palette or no BlockStates array are skipped without counting
            // anything as unrecognized.
            if (paletteTag.isEmpty()) continue;

            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < paletteTag.size(); i++) {
                palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
            }

            // Read block entities (BE local coords are relative to the region's min corner)
            Map<Long, CompoundTag> beMap = new HashMap<>();
            if (region.contains("TileEntities", Tag.TAG_LIST)) {
                ListTag tiles = region.getList("TileEntities", Tag.TAG_COMPOUND);
                for (int i = 0; i < tiles.size(); i++) {
                    CompoundTag te = tiles.getCompound(i);
                    // Block-entity coordinates are already offsets from the normalized min corner,
                    // the same frame as ix/iy/iz used for the lookup below. A later entry at the
                    // same position replaces an earlier one.
                    int localX = te.getInt("x");
                    int localY = te.getInt("y");
                    int localZ = te.getInt("z");
                    beMap.put(BlockPos.asLong(localX, localY, localZ), stripBeMetadata(te));
                }
            }

            // Decode packed block states
            long[] blockStates = region.getLongArray("BlockStates");
            if (blockStates.length == 0) continue;

            // Entry width is never below 2 bits: 5 palette entries need ceilLog2(5)=3 bits (mask
            // 0b111), and 1 entry still uses 2.
            int bitsPerEntry = max(2, ceilLog2(paletteTag.size()));
            long mask = (1L << bitsPerEntry) - 1L;
            int totalVolume = absX * absY * absZ;

            // Indices beyond the end of the packed array read as -1 and are counted as
            // unrecognized.
            for (int idx = 0; idx < totalVolume; idx++) {
                int paletteIdx = readPackedValue(blockStates, idx, bitsPerEntry, mask);
                if (paletteIdx < 0 || paletteIdx >= palette.length) {
                    skippedUnknown++;
                    continue;
                }

                BlockState state = palette[paletteIdx];
                if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)) continue;

                // Block validation: check for 'minecraft:air' tag fallback
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                // A state whose registry path is "air" but which does not report itself as air is
                // counted as unrecognized rather than placed.
                if (blockId.getPath().equals("air") && !state.isAir()) {
                    skippedUnknown++;
                    continue;
                }

                // Decode position from linear index. Position order: x first, z second, y third.
                int ix = idx % absX;
                int iz = (idx / absX) % absZ;
                int iy = idx / (absX * absZ);

                // Translate to global blueprint coordinates
                int bpX = originX + ix - minX;
                int bpY = originY + iy - minY;
                int bpZ = originZ + iz - minZ;

                CompoundTag nbt = beMap.get(BlockPos.asLong(ix, iy, iz));
                raw.add(new PlaceEntry(new BlockPos(bpX, bpY, bpZ), state, nbt));
            }
        }

        if (skippedUnknown > 0) {
            ZallaBex.LOGGER.info("[LitematicParser] '{}': skipped {} unrecognized blocks", id, skippedUnknown);
        }

        if (raw.isEmpty()) {
            ZallaBex.LOGGER.warn("[LitematicParser] '{}' has no placeable blocks — skipped", id);
            return null;
        }

        List<PlaceEntry> sorted = BuildPlanner.sort(raw);
        Vec3i size = new Vec3i(totalW, totalH, totalL);
        // Override is clamped to 0..totalH-1, so 60 on a 10-high blueprint becomes 9.
        int floorLevel = floorOverride != null
                ? Math.max(0, Math.min(floorOverride, totalH - 1))
                : BlueprintLibrary.inferFloorLevel(raw, size);
        // Front defaults to 2; an override is used as given.
        int front = frontOverride != null ? frontOverride : 2;

        ZallaBex.LOGGER.info("[LitematicParser] '{}': {}x{}x{} ({} regions) floorLevel={} front={}",
                id, totalW, totalH, totalL, regionNames.size(), floorLevel, front);
        return new BlueprintData(id, displayName, size, sorted, front, floorLevel);
    }

    // Bit reading

    /**
     * Read the packed value at {@code index} from a {@code BlockStates} long[]
     * (little-endian bit packing). A value can straddle two longs; returns -1
     * when the array is too short.
     */
    private static int readPackedValue(long[] array, int index, int bitsPerEntry, long mask) {
        // Example with index 21 and 3 bits: startBit 63, long 0, offset 63, so 1 bit comes from
        // long 0 and 2 bits from long 1.
        int startBit = index * bitsPerEntry;
        int startLong = startBit >> 6;
        int bitOffset = startBit & 0x3F;
        if (startLong >= array.length) return -1;

        if (bitOffset + bitsPerEntry <= 64) {
            return (int) ((array[startLong] >>> bitOffset) & mask);
        }
        // Spans two longs.
        if (startLong + 1 >= array.length) return -1;
        // The next long is shifted left so its low bits sit above those taken from the first long;
        // the mask drops the rest.
        return (int) (((array[startLong] >>> bitOffset) | (array[startLong + 1] << (64 - bitOffset))) & mask);
    }

    /** ceil(log2(n)) for n >= 1; 0 for n <= 1 (single-entry palette). */
    private static int ceilLog2(int value) {
        // Caller raises 0 to the 2-bit minimum.
        if (value <= 1) return 0;
        // Gives 3 for 5 entries (leading zeros of 4 is 29) and 2 for 4 entries (leading zeros of 3
        // is 30).
        return 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    // Helpers

    private static CompoundTag stripBeMetadata(CompoundTag raw) {
        // Works on a copy so the source tag keeps its id and coordinates; position travels in the
        // PlaceEntry instead.
        CompoundTag clean = raw.copy();
        clean.remove("id");
        clean.remove("x");
        clean.remove("y");
        clean.remove("z");
        return clean;
    }
}
