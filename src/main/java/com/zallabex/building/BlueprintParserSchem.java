/*
 * Turns a WorldEdit Sponge schematic NBT compound into BlueprintData. parse picks the field layout
 * for the version and checks each axis against MAX_DIM. It then builds an index-to-BlockState
 * palette through parseBlockStateString and files block-entity NBT by grid position after
 * stripBeMetadata. Finally it decodes the varint block stream into PlaceEntry values, drops air,
 * structure void and unresolved entries, and hands the rest to BuildPlanner.sort before wrapping
 * them with a floor level and front value.
 */
package com.zallabex.building;

import com.zallabex.ZallaBex;
import com.zallabex.building.BlueprintData.PlaceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

/**
 * Parses WorldEdit (.schem) blueprint files into {@link BlueprintData}.
 *
 * <p>Supports Sponge Schematic versions 1–3. Version 3 may nest the whole
 * schematic under {@code Schematic} and keeps {@code Palette}/{@code Data}/
 * {@code BlockEntities} under {@code Blocks}; versions 1–2 keep them at the
 * top level. Palette keys are block state strings
 * (e.g. {@code "minecraft:chest[facing=north]"}).
 */
final class BlueprintParserSchem {

    /** Largest accepted size along any axis. */
    private static final int MAX_DIM = 48;

    private BlueprintParserSchem() {}

    /**
     * Returns null, after logging a warning, when the version is outside 1–3, an axis exceeds
     * MAX_DIM, no palette key has a non-negative index, or no placeable block remains.
     */
    @Nullable
    static BlueprintData parse(CompoundTag root, String id, String displayName, @Nullable Integer floorOverride, @Nullable Integer frontOverride) {
        // Version 3 nests everything under Schematic; versions 1-2 place fields at root
        CompoundTag tag = root.contains("Schematic", Tag.TAG_COMPOUND)
                ? root.getCompound("Schematic")
                : root;

        // A missing Version key reads as 0 and is rejected here.
        int version = tag.getInt("Version");
        if (version < 1 || version > 3) {
            ZallaBex.LOGGER.warn("[SchemParser] '{}' unsupported version {} — skipped", id, version);
            return null;
        }

        // Dimensions are stored as signed shorts; masking reads them unsigned, so a stored -1
        // becomes 65535 and fails the size check instead of producing a negative volume.
        int width  = tag.getShort("Width")  & 0xFFFF;
        int height = tag.getShort("Height") & 0xFFFF;
        int length = tag.getShort("Length") & 0xFFFF;

        if (width > MAX_DIM || height > MAX_DIM || length > MAX_DIM) {
            ZallaBex.LOGGER.warn("[SchemParser] '{}' exceeds {}³ limit ({}x{}x{}) — skipped",
                    id, MAX_DIM, width, height, length);
            return null;
        }

        CompoundTag paletteTag;
        byte[] blockData;
        ListTag blockEntitiesTag;

        // A version 3 compound without a Blocks compound falls back to the top-level Palette and
        // BlockData keys.
        if (version == 3 && tag.contains("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag blocks = tag.getCompound("Blocks");
            paletteTag = blocks.getCompound("Palette");
            blockData = blocks.getByteArray("Data");
            blockEntitiesTag = blocks.contains("BlockEntities", Tag.TAG_LIST)
                    ? blocks.getList("BlockEntities", Tag.TAG_COMPOUND)
                    : null;
        } else {
            paletteTag = tag.getCompound("Palette");
            blockData = tag.getByteArray("BlockData");
            blockEntitiesTag = tag.contains("BlockEntities", Tag.TAG_LIST)
                    ? tag.getList("BlockEntities", Tag.TAG_COMPOUND)
                    : null;
        }

        // Parse palette — keys are sorted by index for lookup
        Map<Integer, String> indexToStr = new TreeMap<>();
        // Keys with a negative index are skipped; the TreeMap keeps indexes ordered, and a later
        // key with the same index replaces an earlier one.
        for (String key : paletteTag.getAllKeys()) {
            int idx = paletteTag.getInt(key);
            if (idx < 0) continue;
            indexToStr.put(idx, key);
        }
        if (indexToStr.isEmpty()) {
            ZallaBex.LOGGER.warn("[SchemParser] '{}' empty palette — skipped", id);
            return null;
        }
        Map<Integer, BlockState> palette = new HashMap<>();
        for (Map.Entry<Integer, String> entry : indexToStr.entrySet()) {
            palette.put(entry.getKey(), parseBlockStateString(entry.getValue()));
        }

        // Build block-entity NBT lookup; WorldEdit BE coords match grid coords
        Map<Long, CompoundTag> beMap = new HashMap<>();
        if (blockEntitiesTag != null) {
            for (int i = 0; i < blockEntitiesTag.size(); i++) {
                CompoundTag be = blockEntitiesTag.getCompound(i);
                int[] pos = be.getIntArray("Pos");
                // Entries whose Pos is not exactly three ints are ignored, so their block gets no
                // NBT.
                if (pos.length == 3) {
                    // Version 3 keeps the block entity's own data under "Data".
                    beMap.put(BlockPos.asLong(pos[0], pos[1], pos[2]), stripBeMetadata(
                            version == 3 && be.contains("Data", Tag.TAG_COMPOUND) ? be.getCompound("Data") : be));
                }
            }
        }

        // Decode varint BlockData — loop order: Y (outer), Z (middle), X (inner)
        List<PlaceEntry> raw = new ArrayList<>();
        int dataIdx = 0;
        int skippedUnknown = 0;
        int totalBlocks = width * height * length;

        // Each block consumes one varint; the loop also stops when the data runs out, so any
        // remaining grid positions are simply not placed.
        for (int blockIdx = 0; blockIdx < totalBlocks && dataIdx < blockData.length; blockIdx++) {
            int value = 0;
            int shift = 0;
            // Varint decoding takes 7 low bits per byte, least significant group first, and a set
            // high bit means another byte follows. For example, bytes 0x81 0x01 give 1 | (1 << 7)
            // = 129. At most five bytes are read, because shift reaches 35.
            while (dataIdx < blockData.length) {
                int b = blockData[dataIdx++] & 0xFF;
                value |= (b & 0x7F) << shift;
                shift += 7;
                if ((b & 0x80) == 0 || shift >= 35) break;
            }

            // A fifth byte can set the sign bit and make value negative; such values, and indexes
            // absent from the palette, count as unrecognized.
            BlockState state = value < 0 ? null : palette.get(value);
            if (state == null) {
                skippedUnknown++;
                continue;
            }
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)) continue;

            // A resolved state whose registry path is "air" but which is not air itself is counted
            // as unrecognized rather than placed.
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (blockId.getPath().equals("air") && !state.isAir()) {
                skippedUnknown++;
                continue;
            }

            // X runs fastest, then Z, then Y. With width 4 and length 3, index 17 gives x = 1, z =
            // 4 % 3 = 1, y = 17 / 12 = 1.
            int x = blockIdx % width;
            int z = (blockIdx / width) % length;
            int y = blockIdx / (width * length);

            // Block entities are keyed in the same grid frame, so this lookup is null for blocks
            // without one.
            CompoundTag nbt = beMap.get(BlockPos.asLong(x, y, z));
            raw.add(new PlaceEntry(new BlockPos(x, y, z), state, nbt));
        }

        if (skippedUnknown > 0)
            ZallaBex.LOGGER.info("[SchemParser] '{}': skipped {} unrecognized blocks", id, skippedUnknown);
        if (raw.isEmpty()) {
            ZallaBex.LOGGER.warn("[SchemParser] '{}' has no placeable blocks — skipped", id);
            return null;
        }

        List<PlaceEntry> sorted = BuildPlanner.sort(raw);
        Vec3i size = new Vec3i(width, height, length);
        // An override is clamped to 0..height-1; with height 5, an override of 10 becomes 4.
        // Without an override, the level is inferred from the unsorted entries.
        int floorLevel = floorOverride != null
                ? Math.max(0, Math.min(floorOverride, height - 1))
                : BlueprintLibrary.inferFloorLevel(raw, size);
        // Falls back to 2 when no front override is given.
        int front = frontOverride != null ? frontOverride : 2;

        ZallaBex.LOGGER.info("[SchemParser] '{}': {}x{}x{} floorLevel={} front={}",
                id, width, height, length, floorLevel, front);
        return new BlueprintData(id, displayName, size, sorted, front, floorLevel);
    }

    /** Parses a palette key: {@code "mod:block"} or {@code "mod:block[prop=val,...]"}. */
    private static BlockState parseBlockStateString(String str) {
        // For example, "minecraft:chest[facing=north]" gives Name minecraft:chest and Properties
        // {facing: north}. A bracket without a trailing ']' keeps only the part before it as the
        // name and ignores the properties.
        int bracket = str.indexOf('[');
        String name = bracket < 0 ? str : str.substring(0, bracket);
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        if (bracket >= 0 && str.endsWith("]")) {
            String propsStr = str.substring(bracket + 1, str.length() - 1);
            if (!propsStr.isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (String kv : propsStr.split(",")) {
                    int eq = kv.indexOf('=');
                    // Pairs without '=', or with '=' first, are dropped; keys and values are
                    // trimmed.
                    if (eq > 0) props.putString(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
                tag.put("Properties", props);
            }
        }
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag);
    }

    /**
     * Copies block-entity NBT without its {@code Id} and {@code Pos} entries;
     * the position is already carried by the {@link PlaceEntry}.
     */
    private static CompoundTag stripBeMetadata(CompoundTag raw) {
        // Works on a copy so the schematic's own tag is left unchanged.
        CompoundTag clean = raw.copy();
        clean.remove("Id");
        clean.remove("Pos");
        return clean;
    }
}
