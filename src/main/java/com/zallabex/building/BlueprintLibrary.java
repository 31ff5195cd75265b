/*
 * Builds and serves a static catalogue of blueprints keyed by id. init fills the shared map with
 * the built-in set, then reads .nbt, .schem and .litematic files from the user directory. Each
 * file goes through a loader that reads gzip-compressed NBT, applies an optional JSON sidecar with
 * the same base name for display name, floor layer and front, and hands the tag to a parser; any
 * failure yields null and the file is skipped. The lookups get, resolve, all and catalogSummary
 * only read the shared map, so they find nothing until init or reload has run.
 */
package com.zallabex.building;

import com.google.gson.Gson;
import com.zallabex.ZallaBex;
import com.zallabex.building.BlueprintData.PlaceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * Static blueprint registry — Whispers' build catalogue.
 *
 * <p>Call {@link #init(Path)} to populate.
 * User blueprint directory: {@code <gameDir>/config/koamc/blueprints/}.
 * Any unreadable or malformed file is skipped with a warning — no fallback
 * or fabrication occurs.
 */
public final class BlueprintLibrary {

    /** Maximum structure dimension (width, height, or depth). */
    public static final int MAX_DIMENSION = 48;

    /**
     * LinkedHashMap keeps registration order: built-ins first, then user files in directory-stream
     * order. all(), catalogSummary() and resolve()'s substring search all walk the map in that
     * order.
     */
    private static final Map<String, BlueprintData> REGISTRY = new LinkedHashMap<>();
    /**
     * Makes repeated init calls no-ops; only reload clears it.
     */
    private static boolean initialized = false;

    private BlueprintLibrary() {}

    // ----- Init / Reload -----

    /**
     * Initialize the registry with the game directory path. Registers all
     * built-in blueprints, then scans the user directory for .nbt, .schem
     * and .litematic files.
     */
    public static void init(Path gameDir) {
        if (initialized) return;
        // The flag is set before any work is done, so a scan that fails partway still counts as
        // initialized until reload.
        initialized = true;

        // This matters on reload, when the map still holds the previous scan.
        REGISTRY.clear();

        // Register built-in blueprints
        for (BlueprintData bp : BuiltInBlueprints.all()) {
            // Built-ins go in first, so a user file with the same id is later rejected as
            // shadowing instead of replacing it.
            REGISTRY.put(bp.id(), bp);
            ZallaBex.LOGGER.info("[BlueprintLib] registered built-in '{}'", bp.id());
        }

        // Scan user directory
        Path userDir = gameDir.resolve("config").resolve("koamc").resolve("blueprints");
        // A missing directory is created empty and not scanned, so that run registers only
        // built-ins.
        if (Files.isDirectory(userDir)) {
            scanUserDirectory(userDir);
        } else {
            // Create empty directory for the user to add blueprints
            try {
                Files.createDirectories(userDir);
                ZallaBex.LOGGER.info("[BlueprintLib] created user blueprint dir: {}", userDir);
            } catch (IOException e) {
                ZallaBex.LOGGER.warn("[BlueprintLib] failed to create user dir: {}", e.getMessage());
            }
        }

        ZallaBex.LOGGER.info("[BlueprintLib] total blueprints: {}", REGISTRY.size());
    }

    /**
     * The filter matches extensions case-insensitively, and the id is the lowercased name minus
     * its last extension, e.g. House.Schem becomes id house and is read by the .schem loader.
     */
    private static void scanUserDirectory(Path dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir,
                entry -> {
                    String n = entry.getFileName().toString().toLowerCase();
                    return n.endsWith(".nbt") || n.endsWith(".schem") || n.endsWith(".litematic");
                })) {
            for (Path file : stream) {
                String filename = file.getFileName().toString();
                int dot = filename.lastIndexOf('.');
                // Skips names whose only dot is the first character, such as .nbt, which would
                // give an empty id.
                if (dot <= 0) continue;
                String ext = filename.substring(dot).toLowerCase();
                String id = filename.substring(0, dot).toLowerCase();

                // Also catches two user files with one base name, e.g. tower.nbt and tower.schem:
                // whichever the stream yields first is kept.
                if (REGISTRY.containsKey(id)) {
                    ZallaBex.LOGGER.warn("[BlueprintLib] user '{}' shadows existing — skipped", id);
                    continue;
                }

                BlueprintData bp = switch (ext) {
                    case ".nbt" -> loadNbt(file, id);
                    case ".schem" -> loadSchem(file, id);
                    case ".litematic" -> loadLitematic(file, id);
                    // The stream filter admits only the three extensions, but a switch expression
                    // on a String still needs a default.
                    default -> null;
                };

                // A null from a loader has already been logged there, so nothing more is reported
                // here.
                if (bp != null) {
                    REGISTRY.put(id, bp);
                    ZallaBex.LOGGER.info("[BlueprintLib] loaded user '{}' ({}) from {}",
                        id, bp.size(), ext);
                }
            }
        } catch (IOException e) {
            ZallaBex.LOGGER.warn("[BlueprintLib] error scanning user dir: {}", e.getMessage());
        }
    }

    // ----- NBT loading -----

    @Nullable
    private static BlueprintData loadNbt(Path file, String id) {
        try (InputStream in = Files.newInputStream(file)) {
            // readCompressed expects gzip-compressed NBT; an uncompressed file throws and lands in
            // the catch below.
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());

            Sidecar sc = readSidecar(file, id);
            // Every sidecar field is optional: a missing display name falls back to the id, a
            // missing floorLevel lets the parser infer one, and a missing or unrecognized front
            // gives null so the parser's default applies.
            String name = sc != null && sc.displayName != null ? sc.displayName : id;
            Integer floorOv = sc != null ? sc.floorLevel : null;
            Integer frontOv = sc != null ? parseFront(sc.front) : null;
            return parseNbtStructure(tag, id, name, floorOv, frontOv);

        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[BlueprintLib] failed to load '{}': {}",
                file, e.getMessage());
            return null;
        }
    }

    /**
     * Same flow as loadNbt, but the tag is handed to BlueprintParserSchem.
     */
    @Nullable
    private static BlueprintData loadSchem(Path file, String id) {
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());

            Sidecar sc = readSidecar(file, id);
            String name = sc != null && sc.displayName != null ? sc.displayName : id;
            Integer floorOv = sc != null ? sc.floorLevel : null;
            Integer frontOv = sc != null ? parseFront(sc.front) : null;
            return BlueprintParserSchem.parse(tag, id, name, floorOv, frontOv);

        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[BlueprintLib] failed to load '{}': {}",
                file, e.getMessage());
            return null;
        }
    }

    /**
     * Same flow as loadNbt, but the tag is handed to BlueprintParserLitematic.
     */
    @Nullable
    private static BlueprintData loadLitematic(Path file, String id) {
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());

            Sidecar sc = readSidecar(file, id);
            String name = sc != null && sc.displayName != null ? sc.displayName : id;
            Integer floorOv = sc != null ? sc.floorLevel : null;
            Integer frontOv = sc != null ? parseFront(sc.front) : null;
            return BlueprintParserLitematic.parse(tag, id, name, floorOv, frontOv);

        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[BlueprintLib] failed to load '{}': {}",
                file, e.getMessage());
            return null;
        }
    }

    /**
     * Gson fills these fields by name from the JSON object; keys left out stay null, which is why
     * floorLevel is an Integer rather than an int.
     */
    private static final class Sidecar {
        Integer floorLevel;
        String displayName;
        String front;
    }

    @Nullable
    private static Sidecar readSidecar(Path blueprintFile, String id) {
        String filename = blueprintFile.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        if (dot <= 0) return null;
        // house.nbt looks for house.json beside it; the base name keeps its original case here,
        // unlike the registry id.
        Path jsonFile = blueprintFile.resolveSibling(filename.substring(0, dot) + ".json");
        if (!Files.isRegularFile(jsonFile)) return null;
        try {
            String json = Files.readString(jsonFile);
            // Malformed JSON throws here and is reported, and the blueprint then still loads with
            // no overrides.
            return new Gson().fromJson(json, Sidecar.class);
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[BlueprintLib] bad sidecar for '{}': {}", id, e.getMessage());
            return null;
        }
    }

    @Nullable
    static Integer parseFront(@Nullable String front) {
        // Matching ignores case and surrounding spaces. The numbers follow BlueprintData's
        // frontRotation encoding. Unknown words give null, so front falls back to the parser's default, 2.
        if (front == null || front.isBlank()) return null;
        return switch (front.toLowerCase().trim()) {
            case "south" -> 0;
            case "west" -> 1;
            case "north" -> 2;
            case "east" -> 3;
            default -> null;
        };
    }

    /**
     * Parse the standard Minecraft structure NBT format into BlueprintData.
     * Format: {@code {"size": [x,y,z], "palette": [...], "blocks": [{"pos":[x,y,z], "state":paletteIndex}]}}
     */
    @Nullable
    static BlueprintData parseNbtStructure(CompoundTag tag, String id, String displayName) {
        // Both shorter overloads pass nulls, so the floor is inferred and the front defaults to
        // north.
        return parseNbtStructure(tag, id, displayName, null, null);
    }

    /**
     * Parse the standard Minecraft structure NBT format into BlueprintData,
     * with an optional sidecar override for floorLevel.
     * Format: {@code {"size": [x,y,z], "palette": [...], "blocks": [{"pos":[x,y,z], "state":paletteIndex}]}}
     */
    @Nullable
    static BlueprintData parseNbtStructure(CompoundTag tag, String id, String displayName,
            @Nullable Integer floorOverride) {
        return parseNbtStructure(tag, id, displayName, floorOverride, null);
    }

    @Nullable
    static BlueprintData parseNbtStructure(CompoundTag tag, String id, String displayName,
            @Nullable Integer floorOverride, @Nullable Integer frontOverride) {
        // 1. Size
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        // Anything with fewer than three ints under size is rejected before any palette or block
        // work.
        if (sizeTag.size() < 3) {
            ZallaBex.LOGGER.warn("[BlueprintLib] '{}' missing size tag — skipped", id);
            return null;
        }
        int sx = sizeTag.getInt(0);
        int sy = sizeTag.getInt(1);
        int sz = sizeTag.getInt(2);

        // Only the upper bound is checked: a 49x10x10 structure is rejected while 48x48x48 passes.
        if (sx > MAX_DIMENSION || sy > MAX_DIMENSION || sz > MAX_DIMENSION) {
            ZallaBex.LOGGER.warn("[BlueprintLib] '{}' exceeds {}x{}x{} limit — skipped",
                id, MAX_DIMENSION, MAX_DIMENSION, MAX_DIMENSION);
            return null;
        }

        // 2. Palette
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        // Each block's state value indexes this array, so its order must follow the file's palette
        // list.
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag entry = paletteTag.getCompound(i);
            palette[i] = NbtUtils.readBlockState(
                BuiltInRegistries.BLOCK.asLookup(), entry);
        }

        // 3. Blocks
        ListTag blocksTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        List<PlaceEntry> raw = new ArrayList<>();
        int skippedUnknown = 0;
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag blockTag = blocksTag.getCompound(i);
            ListTag posTag = blockTag.getList("pos", Tag.TAG_INT);
            int stateIdx = blockTag.getInt("state");

            // Out-of-range indices are dropped without being counted in skippedUnknown.
            if (stateIdx < 0 || stateIdx >= palette.length) continue;

            BlockState state = palette[stateIdx];
            // Air and structure-void cells are left out, so they are never placed and never count
            // toward solidCount or floor coverage.
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)) continue;

            // Skip palette entries whose block resolved to "air" without
            // being genuine air — counted as unrecognized.
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (blockId.getPath().equals("air") && !state.isAir()) {
                skippedUnknown++;
                continue;
            }

            BlockPos pos = new BlockPos(
                posTag.getInt(0), posTag.getInt(1), posTag.getInt(2));
            // Block-entity data is kept only when nbt is a compound tag; otherwise the entry
            // carries null.
            @org.jetbrains.annotations.Nullable
            CompoundTag nbt = blockTag.contains("nbt", Tag.TAG_COMPOUND)
                ? blockTag.getCompound("nbt") : null;
            raw.add(new PlaceEntry(pos, state, nbt));
        }

        if (skippedUnknown > 0) {
            ZallaBex.LOGGER.info("[BlueprintLib] '{}': skipped {} unrecognized blocks", id, skippedUnknown);
        }

        // A structure that is entirely air or void yields no blueprint rather than an empty one.
        if (raw.isEmpty()) {
            ZallaBex.LOGGER.warn("[BlueprintLib] '{}' has no placeable blocks — skipped", id);
            return null;
        }

        // 4. Sort into build order
        List<PlaceEntry> sorted = BuildPlanner.sort(raw);
        // The declared size is used as given, not recomputed from the block positions.
        Vec3i size = new Vec3i(sx, sy, sz);
        // A sidecar floor is clamped into 0..sy-1: with sy=10, an override of 15 becomes 9 and -3
        // becomes 0.
        int floorLevel = floorOverride != null
            ? Math.max(0, Math.min(floorOverride, sy - 1))
            : inferFloorLevel(raw, size);
        // North (2) is the default when no sidecar front is given, as in the other formats.
        int front = frontOverride != null ? frontOverride : 2;

        ZallaBex.LOGGER.info("[BlueprintLib] '{}': floorLevel={} ({})",
            id, floorLevel, floorOverride != null ? "sidecar" : "inferred");

        return new BlueprintData(id, displayName, size, sorted, front, floorLevel);
    }

    /**
     * Infer floor level from raw placement entries before sorting.
     * Primary: the layer below the lowest lower door half.
     * Fallback: the topmost of the consecutive bottom layers with >=90% coverage.
     */
    static int inferFloorLevel(List<PlaceEntry> entries, Vec3i size) {
        // Only lower door halves count, so a door at y=3 and y=4 records 3 and the floor becomes
        // 2; a door at y=0 gives 0 through the max.
        int minDoorY = Integer.MAX_VALUE;
        for (PlaceEntry e : entries) {
            BlockState s = e.state();
            if (s.is(BlockTags.DOORS)
                    && s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
                minDoorY = Math.min(minDoorY, e.relativePos().getY());
            }
        }
        if (minDoorY != Integer.MAX_VALUE) {
            return Math.max(0, minDoorY - 1);
        }

        // Fallback: walk up from the bottom while layers have >=90% coverage
        int footprint = size.getX() * size.getZ();
        int[] layerCounts = new int[size.getY()];
        for (PlaceEntry e : entries) {
            int y = e.relativePos().getY();
            // Entries outside the declared height are ignored instead of indexing out of bounds.
            if (y >= 0 && y < layerCounts.length) {
                layerCounts[y]++;
            }
        }
        // Starting at -1 means a sparse bottom layer stops the walk at once, and the final max
        // turns that into 0.
        int level = -1;
        for (int y = 0; y < layerCounts.length; y++) {
            if (layerCounts[y] >= footprint * 0.9) {
                level = y;
            } else {
                break;
            }
        }
        return Math.max(0, level);
    }

    // ----- Query API -----

    /** Look up a blueprint by exact ID. Returns null if not found. */
    @Nullable
    public static BlueprintData get(String id) {
        // Only the query is lowercased; user ids are stored lowercase, so a built-in id matches
        // only if it is stored lowercase as well.
        return REGISTRY.get(id.toLowerCase());
    }

    /**
     * Fuzzy-resolve a blueprint parameter.
     * Match priority: exact ID → first entry whose ID or displayName contains it.
     * Returns null if no match (never guess, never fabricate).
     */
    @Nullable
    public static BlueprintData resolve(String param) {
        if (param == null || param.isEmpty()) return null;
        String key = param.toLowerCase().trim();

        // 1. Exact match
        BlueprintData exact = REGISTRY.get(key);
        if (exact != null) return exact;

        // 2. Substring match on ID or displayName
        for (var entry : REGISTRY.entrySet()) {
            if (entry.getKey().contains(key)
                    || entry.getValue().displayName().toLowerCase().contains(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /** All registered blueprints (built-in + user), in registration order. */
    public static List<BlueprintData> all() {
        // Returns an unmodifiable snapshot, so a later reload does not change a list already
        // handed out.
        return List.copyOf(REGISTRY.values());
    }

    /** Compact catalogue summary. */
    public static String catalogSummary() {
        // An empty registry gives an empty string; otherwise entries look like house (Small House,
        // 7x5x9), joined by commas.
        if (REGISTRY.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (BlueprintData bp : REGISTRY.values()) {
            if (!sb.isEmpty()) sb.append(", ");
            Vec3i s = bp.size();
            sb.append(bp.id())
              .append(" (").append(bp.displayName())
              .append(", ").append(s.getX()).append('x').append(s.getY()).append('x').append(s.getZ())
              .append(')');
        }
        return sb.toString();
    }

    /** Force re-scan of built-in and user blueprints. */
    public static void reload(Path gameDir) {
        // Without clearing the flag, init would return at once and nothing would be rescanned;
        // init itself clears the map before refilling it.
        initialized = false;  // allow re-init
        init(gameDir);
    }
}
