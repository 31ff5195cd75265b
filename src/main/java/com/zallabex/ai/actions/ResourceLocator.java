package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.presence.CompanionChunkLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a commission keyword to a concrete place in the world the companion
 * must physically walk to. Two strategies:
 *
 * <ul>
 *   <li><b>Biome search</b> (mobs, surface blocks): the nearest biome from a
 *       small per-keyword list, matched with {@code anyMatch}.
 *   <li><b>Geology heuristic</b> (ores): a target Y band per ore, reached at a
 *       spread-out horizontal position or inside a required biome.
 * </ul>
 */
public final class ResourceLocator {

    private static final int BIOME_SEARCH_RADIUS = 6400;
    private static final int BIOME_H_STEP = 32;
    private static final int BIOME_V_STEP = 64;
    /**
     * The scan box is the origin block grown 64 blocks each way, a 129-block cube.
     */
    private static final int LOCAL_SCAN_RADIUS = 64;
    /**
     * Four attempts reach at most 15 blocks diagonally from the proposal.
     */
    private static final int UNDERGROUND_CLEAR_RETRIES = 4;
    private ResourceLocator() {}

    // ── Biome search ────────────────────────────────────────────────────────

    private static final Map<EntityType<?>, List<ResourceKey<Biome>>> MOB_BIOME_TABLE =
            Map.ofEntries(
                    Map.entry(EntityType.COW, List.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW, Biomes.FLOWER_FOREST)),
                    Map.entry(EntityType.PIG, List.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.FOREST)),
                    Map.entry(EntityType.SHEEP, List.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW)),
                    Map.entry(EntityType.CHICKEN, List.of(Biomes.PLAINS, Biomes.FOREST, Biomes.BIRCH_FOREST)),
                    Map.entry(EntityType.RABBIT, List.of(Biomes.DESERT, Biomes.FLOWER_FOREST, Biomes.TAIGA, Biomes.SNOWY_PLAINS)),
                    Map.entry(EntityType.SQUID, List.of(Biomes.RIVER, Biomes.OCEAN, Biomes.DEEP_OCEAN)),
                    Map.entry(EntityType.SLIME, List.of(Biomes.SWAMP, Biomes.MANGROVE_SWAMP)),
                    Map.entry(EntityType.ENDERMAN, List.of(Biomes.WARPED_FOREST, Biomes.THE_END)),
                    Map.entry(EntityType.GHAST, List.of(Biomes.SOUL_SAND_VALLEY, Biomes.NETHER_WASTES)),
                    Map.entry(EntityType.BLAZE, List.of(Biomes.NETHER_WASTES))
            );

    // ── Geology heuristic ───────────────────────────────────────────────────

    /** target Y for underground-band ores (Minecraft's ore placement rules). */
    private static final Map<String, Integer> ORE_Y_TABLE = Map.ofEntries(
            Map.entry("coal", 96),
            Map.entry("iron", 16),
            Map.entry("copper", 48),
            Map.entry("gold", -16),
            Map.entry("nether_gold", -16),
            Map.entry("diamond", -59),
            Map.entry("redstone", -59),
            Map.entry("lapis", 0),
            Map.entry("emerald", 100),
            Map.entry("quartz", 14),
            Map.entry("netherite", 15),
            Map.entry("debris", 15)
    );

    /** Ores whose Y-band only exists in specific overworld biomes. */
    private static final Map<String, List<ResourceKey<Biome>>> ORE_BIOME_TABLE = Map.of(
            "emerald", List.of(Biomes.WINDSWEPT_HILLS, Biomes.WINDSWEPT_GRAVELLY_HILLS, Biomes.MEADOW, Biomes.STONY_PEAKS)
    );

    /** Ores that only exist in the Nether — never attempt in the overworld. */
    private static final Set<String> NETHER_ONLY_ORES = Set.of("quartz", "netherite", "debris", "nether_gold");

    /** Surface GATHER blocks → biomes where they are found. */
    private static final Map<String, List<ResourceKey<Biome>>> BLOCK_BIOME_TABLE = Map.ofEntries(
            Map.entry("tree", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("trees", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("wood", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("log", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("logs", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("oak", List.of(Biomes.FOREST, Biomes.PLAINS)),
            Map.entry("birch", List.of(Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST)),
            Map.entry("spruce", List.of(Biomes.TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA)),
            Map.entry("jungle", List.of(Biomes.JUNGLE, Biomes.BAMBOO_JUNGLE)),
            Map.entry("acacia", List.of(Biomes.SAVANNA)),
            Map.entry("dark_oak", List.of(Biomes.DARK_FOREST)),
            Map.entry("cherry", List.of(Biomes.CHERRY_GROVE)),
            Map.entry("mangrove", List.of(Biomes.MANGROVE_SWAMP)),
            Map.entry("sand", List.of(Biomes.DESERT))
    );

    /**
     * Blocks that occur in essentially every surface biome. They have no
     * geographic signature, so the GATHER branch deliberately returns null.
     */
    private static final Set<String> UBIQUITOUS_BLOCKS =
        Set.of("stone", "stones", "rock", "dirt", "earth", "soil", "ground", "gravel");

    /** Whether a gather keyword names a near-universal block. */
    public static boolean isUbiquitous(String keyword) {
        return UBIQUITOUS_BLOCKS.contains(keyword.toLowerCase());
    }

    /** Mob types whose hunts may be completed virtually. */
    private static final Set<EntityType<?>> VIRTUAL_HUNT_TYPES = Set.of(
        EntityType.SKELETON, EntityType.WITHER_SKELETON, EntityType.ZOMBIE,
        EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.CREEPER,
        EntityType.PHANTOM, EntityType.SLIME, EntityType.SQUID);

    /** Whether a hunt keyword targets a mob that may be hunted virtually. */
    public static boolean requiresVirtualHunt(String keyword) {
        var types = MobKeywordMatcher.getTargetEntityTypes(keyword);
        // True if any matched type, not only the first, is huntable virtually.
        return types != null && !types.isEmpty() && types.stream().anyMatch(VIRTUAL_HUNT_TYPES::contains);
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * @return the coordinate to walk to, or {@code null} if this keyword has
     * no geographic signature or its target is not reachable from this level.
     */
    @Nullable
    public static BlockPos locate(String keyword, String kind, ServerLevel level, BlockPos origin, int relocateCount) {
        // Any kind other than "hunt", including null, is treated as gather.
        return "hunt".equals(kind)
                ? locateHunt(keyword, level, origin, relocateCount)
                : locateGather(keyword, level, origin, relocateCount);
    }

    // ── HUNT ───────────────────────────────────────────────────────────────

    @Nullable
    private static BlockPos locateHunt(String keyword, ServerLevel level, BlockPos origin, int relocateCount) {
        var types = MobKeywordMatcher.getTargetEntityTypes(keyword);
        if (types == null || types.isEmpty()) return null;
        // Only this first type picks the biome list; every matched type still counts in the nearby
        // scan.
        EntityType<?> primaryType = types.iterator().next();

        // A matching mob already nearby is targeted directly on the first attempt.
        AABB localBox = new AABB(origin).inflate(LOCAL_SCAN_RADIUS);
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, localBox,
                m -> m.isAlive() && types.contains(m.getType()));
        // Only the first attempt reuses a nearby mob, so a relocation always moves on to the biome
        // search. The mob taken is the first the query returns, not necessarily the closest.
        if (!nearby.isEmpty() && relocateCount == 0) {
            return nearby.get(0).blockPosition();
        }

        List<ResourceKey<Biome>> biomes = MOB_BIOME_TABLE.get(primaryType);
        if (biomes == null || biomes.isEmpty()) return null;
        // Nether/End dwellers are not located from the overworld.
        boolean needsNether = biomes.stream().anyMatch(ResourceLocator::isNetherBiome);
        // The keys come from the Biomes constants, so identity comparison matches them.
        boolean needsEnd = biomes.stream().anyMatch(b -> b == Biomes.THE_END);
        // Only the overworld is refused; from other dimensions the search proceeds.
        if (needsNether && level.dimension() == Level.OVERWORLD) return null;
        if (needsEnd && level.dimension() == Level.OVERWORLD) return null;

        return findBiomeAndSurface(level, origin, biomes, relocateCount);
    }

    // ── GATHER ─────────────────────────────────────────────────────────────

    @Nullable
    private static BlockPos locateGather(String keyword, ServerLevel level, BlockPos origin, int relocateCount) {
        // Ore keywords are checked before surface blocks, so a word in both tables would resolve
        // as an ore.
        String k = keyword.toLowerCase();
        // Ubiquitous blocks have no place worth walking to.
        if (UBIQUITOUS_BLOCKS.contains(k)) return null;

        Integer targetY = ORE_Y_TABLE.get(k);
        if (targetY != null) {
            // In the Nether and the End every ore proceeds, even ones without a band there.
            if (NETHER_ONLY_ORES.contains(k) && level.dimension() == Level.OVERWORLD) {
                return null; // nether ores are not located from the overworld
            }
            return locateOre(k, targetY, level, origin, relocateCount);
        }

        List<ResourceKey<Biome>> biomes = BLOCK_BIOME_TABLE.get(k);
        if (biomes != null && !biomes.isEmpty()) {
            return findBiomeAndSurface(level, origin, biomes, relocateCount);
        }
        return null;  // silent degradation: no geographic signature
    }

    /**
     * The target is the ore's Y band at a biome hit (for emerald) or at a seeded offset from
     * origin; null only when a required biome isn't found.
     */
    @Nullable
    private static BlockPos locateOre(String keyword, int targetY, ServerLevel level, BlockPos origin, int relocateCount) {
        List<ResourceKey<Biome>> requiredBiomes = ORE_BIOME_TABLE.get(keyword);
        BlockPos basePos;
        if (requiredBiomes != null) {
            // The ore's band exists only in some biomes: find one of them first.
            basePos = findBiomeXZ(level, origin, requiredBiomes, relocateCount);
            if (basePos == null) return null;
        } else {
            // Global ore: vertical bands mean radius is meaningless — head out
            // broadly and let Y do the work.
            int offsetDist = 100 * (relocateCount + 1);
            // The seed depends only on origin and relocateCount, so a retry from the same spot
            // with the same count heads the same way, and each further relocation picks a new
            // direction. Distance grows 100 blocks per relocation: count 0 gives 100, count 2
            // gives 300.
            Random rng = new Random(origin.hashCode() + relocateCount);
            double angle = rng.nextDouble() * 2 * Math.PI;
            int x = origin.getX() + (int) (Math.cos(angle) * offsetDist);
            int z = origin.getZ() + (int) (Math.sin(angle) * offsetDist);
            basePos = new BlockPos(x, targetY, z);
        }
        // The biome branch returns whatever Y the biome was sampled at, so Y is always forced back
        // to the ore's band here.
        return new BlockPos(basePos.getX(), targetY, basePos.getZ());
    }

    // ── Shared helpers ──────────────────────────────────────────────────────

    @Nullable
    private static BlockPos findBiomeAndSurface(ServerLevel level, BlockPos origin, List<ResourceKey<Biome>> biomes, int relocateCount) {
        // A surface position in the nearest listed biome, searched from an origin that moves
        // farther on each relocation.
        BlockPos searchOrigin = searchOrigin(level, origin, relocateCount);

        // The biome is sampled every 32 blocks horizontally and 64 vertically within 6400 blocks,
        // so patches smaller than a step can be missed; null means no match in range.
        var result = level.findClosestBiome3d(
                holder -> biomes.stream().anyMatch(key -> holder.is(key)),
                searchOrigin,
                BIOME_SEARCH_RADIUS,
                BIOME_H_STEP,
                BIOME_V_STEP
        );
        if (result == null) return null;

        BlockPos biomePos = result.getFirst();
        if (level.dimensionType().hasCeiling()) {
            // A ceiling dimension's heightmap tops out at its roof, so the nearest floor at or
            // below the biome hit is used instead.
            for (int y = biomePos.getY(); y > level.getMinBuildHeight(); y--) {
                BlockPos feet = new BlockPos(biomePos.getX(), y, biomePos.getZ());
                if (level.getBlockState(feet).isAir() && !level.getBlockState(feet.below()).isAir()) return feet;
            }
            return biomePos;
        }
        // Shifting by 4 gives the chunk coordinate and masking with 15 the column within it; both
        // hold for negatives, so x = -1 is chunk -1, column 15. The +1 puts the feet one block
        // above the top motion-blocking non-leaf block.
        int surfaceY = level.getChunk(biomePos.getX() >> 4, biomePos.getZ() >> 4)
                .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, biomePos.getX() & 15, biomePos.getZ() & 15) + 1;
        return new BlockPos(biomePos.getX(), surfaceY, biomePos.getZ());
    }

    /**
     * Same search as findBiomeAndSurface, but it returns the raw hit without snapping to the
     * surface.
     */
    @Nullable
    private static BlockPos findBiomeXZ(ServerLevel level, BlockPos origin, List<ResourceKey<Biome>> biomes, int relocateCount) {
        BlockPos searchOrigin = searchOrigin(level, origin, relocateCount);

        var result = level.findClosestBiome3d(
                holder -> biomes.stream().anyMatch(key -> holder.is(key)),
                searchOrigin,
                BIOME_SEARCH_RADIUS,
                BIOME_H_STEP,
                BIOME_V_STEP
        );
        return result != null ? result.getFirst() : null;
    }

    /**
     * The (possibly offset) biome search origin, with its Y clamped into the
     * world's build height so the search never starts outside the world.
     */
    private static BlockPos searchOrigin(ServerLevel level, BlockPos origin, int relocateCount) {
        BlockPos pos = offsetOrigin(origin, relocateCount);
        // The lower bound is one above the minimum build height; a warning is logged only when the
        // Y really changed.
        int y = Mth.clamp(pos.getY(), level.getMinBuildHeight() + 1, level.getMaxBuildHeight());
        if (y == pos.getY()) return pos;

        ZallaBex.LOGGER.warn("[Commission] biome search origin {} is outside the world, using y={}", pos, y);
        return new BlockPos(pos.getX(), y, pos.getZ());
    }

    private static BlockPos offsetOrigin(BlockPos origin, int relocateCount) {
        // A first attempt, or a negative count, searches from the origin itself.
        if (relocateCount <= 0) return origin;
        // The 31L factor makes the seed arithmetic long and keeps these directions apart from the
        // ore offsets. Distance is 200 blocks per relocation, e.g. count 3 gives 600.
        Random rng = new Random(origin.hashCode() + relocateCount * 31L);
        double angle = rng.nextDouble() * 2 * Math.PI;
        int dist = 200 * relocateCount;
        int x = origin.getX() + (int) (Math.cos(angle) * dist);
        int z = origin.getZ() + (int) (Math.sin(angle) * dist);
        return new BlockPos(x, origin.getY(), z);
    }

    /**
     * Teleport the companion underground onto a fluid-free spot near the given
     * position, loading its chunks first, and break the blocks at its feet and
     * head so it doesn't suffocate.
     */
    public static void clearUnderground(ServerLevel level, Entity entity, BlockPos pos) {
        // A dry spot is chosen first, its chunks are forced before the teleport so the entity
        // lands in a loaded chunk, and then the feet and head blocks are cleared.
        BlockPos target = findSafeLanding(level, pos);
        CompanionChunkLoader.forceChunksAt(level, entity, target);
        entity.teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        clearIfBreakable(level, target);
        clearIfBreakable(level, target.above());
    }

    /** Break the block unless it is air or unbreakable (negative hardness). */
    private static void clearIfBreakable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Negative hardness marks unbreakable blocks, which are left in place; air needs no
        // clearing.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return;
        // No drops are spawned for the cleared blocks.
        level.destroyBlock(pos, false);
    }

    /** Teleport to a surface position, loading its chunks first. */
    public static void teleportSurface(ServerLevel level, Entity entity, BlockPos pos) {
        CompanionChunkLoader.forceChunksAt(level, entity, pos);
        entity.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** The first dry feet position within a small search footprint, falling
     *  back to the proposal only when everything nearby is wet. */
    private static BlockPos findSafeLanding(ServerLevel level, BlockPos pos) {
        for (int attempt = 0; attempt < UNDERGROUND_CLEAR_RETRIES; attempt++) {
            // Candidates step diagonally by 0, 5, 10 and 15 blocks in +X and +Z at the same Y;
            // only the feet block's fluid is checked.
            BlockPos feet = pos.offset(attempt * 5, 0, attempt * 5);
            if (level.getFluidState(feet).isEmpty()) return feet;
        }
        return pos;
    }

    private static boolean isNetherBiome(ResourceKey<Biome> b) {
        return b == Biomes.NETHER_WASTES || b == Biomes.SOUL_SAND_VALLEY
                || b == Biomes.WARPED_FOREST || b == Biomes.BASALT_DELTAS
                || b == Biomes.CRIMSON_FOREST;
    }

    /** Whether a gather keyword names an ore that may be gathered virtually. */
    public static boolean requiresVirtualGather(String keyword) {
        String k = keyword.toLowerCase();
        // "ore" and "ores" count as virtual gathers though locate returns null for them; their
        // drop is raw iron.
        return ORE_Y_TABLE.containsKey(k) || "ore".equals(k) || "ores".equals(k);
    }

    /**
     * Whether the keyword's target lives only in the Nether or the End while
     * the given level is the overworld.
     */
    public static boolean requiresDifferentDimension(String keyword, String kind, ServerLevel level) {
        if ("hunt".equals(kind)) {
            var types = MobKeywordMatcher.getTargetEntityTypes(keyword);
            if (types == null || types.isEmpty()) return false;
            EntityType<?> primaryType = types.iterator().next();
            List<ResourceKey<Biome>> biomes = MOB_BIOME_TABLE.get(primaryType);
            // An empty biome list also yields false, since anyMatch on it is false.
            if (biomes == null) return false;
            boolean needsNether = biomes.stream().anyMatch(ResourceLocator::isNetherBiome);
            boolean needsEnd = biomes.stream().anyMatch(b -> b == Biomes.THE_END);
            return (needsNether || needsEnd) && level.dimension() == Level.OVERWORLD;
        }
        // For gathers only Nether-only ores count; other ores, emerald included, are reachable
        // from the overworld.
        return NETHER_ONLY_ORES.contains(keyword.toLowerCase()) && level.dimension() == Level.OVERWORLD;
    }

    /**
     * Wait windows in ticks for a <b>virtual</b> commission, one
     * {@code {min, max}} pair per rarity tier.
     */
    private static final int[][] WAIT_TIERS = {
        {3600, 6000},     // bone / coal / iron
        {6000, 9600},     // gold / redstone / lapis
        {9600, 14400},    // diamond / emerald
        {14400, 21600},   // netherite / ancient debris
        {24000, 36000},   // beacon / nether star / dragon
    };

    /**
     * Tier 1, {6000, 9600} ticks.
     */
    private static final int DEFAULT_WAIT_TIER = 1;

    /**
     * Exact per-keyword wait tiers; other keywords fall back to
     * {@link #TIER_FAMILIES} and the item's rarity.
     */
    private static final Map<String, Integer> VIRTUAL_WAIT_TIER = Map.ofEntries(
        // tier 0
        Map.entry("bone", 0),
        Map.entry("arrow", 0),
        Map.entry("string", 0),
        Map.entry("spider_eye", 0),
        Map.entry("gunpowder", 0),
        Map.entry("rotten_flesh", 0),
        Map.entry("ink_sac", 0),
        Map.entry("coal", 0),
        Map.entry("iron", 0),
        Map.entry("copper", 0),
        Map.entry("quartz", 0),
        Map.entry("nether_gold", 0),
        // tier 1
        Map.entry("gold", 1),
        Map.entry("redstone", 1),
        Map.entry("lapis", 1),
        // tier 2
        Map.entry("ghast_tear", 2),
        Map.entry("blaze_rod", 2),
        Map.entry("ender_pearl", 2),
        Map.entry("diamond", 2),
        Map.entry("emerald", 2),
        // tier 3
        Map.entry("netherite", 3),
        Map.entry("debris", 3));

    /** Keyword substrings for rarities the table above does not name exactly. */
    private static final String[][] TIER_FAMILIES = {
        {"nether_star", "dragon", "elytra", "totem", "beacon", "enchanted"},
        {"netherite", "debris"},
        {"diamond", "emerald"},
        {"gold", "redstone", "lapis", "ender", "blaze", "ghast", "amethyst"},
    };

    /**
     * Formula: an exact hit in {@link #VIRTUAL_WAIT_TIER} wins outright;
     * otherwise the tier is the max of the first {@link #TIER_FAMILIES}
     * substring match and the rarity of the item from
     * {@link #resolveVirtualDrop} (COMMON=-1, UNCOMMON=1, RARE=2, EPIC=4).
     * A negative result falls back to {@link #DEFAULT_WAIT_TIER}.
     */
    public static int[] getVirtualWaitTicks(String keyword, String kind) {
        // Spaces become underscores so "spider eye" finds the "spider_eye" entry;
        // resolveVirtualDrop below receives this normalised form.
        String k = keyword.toLowerCase().trim().replace(' ', '_');
        Integer exact = VIRTUAL_WAIT_TIER.get(k);
        // The returned array is the table row itself, so callers must treat it as read-only.
        if (exact != null) return WAIT_TIERS[exact];
        int tier = -1;
        for (int i = 0; i < TIER_FAMILIES.length; i++) {
            for (String family : TIER_FAMILIES[i]) {
                if (k.contains(family)) { tier = WAIT_TIERS.length - 1 - i; break; }
            }
            // The first family row with any substring match decides, and earlier rows rank higher:
            // row i maps to tier 4 - i, so row 0 gives 4 and row 3 gives 1. Every match yields a
            // tier of at least 1, which stops the scan at the first matching row;
            // "enchanted_diamond_sword" hits row 0 and gets tier 4, never row 2's tier 2.
            if (tier > 0 || (i == TIER_FAMILIES.length - 1 && tier >= 0)) break;
        }
        Item item = resolveVirtualDrop(k, kind);
        if (item != null) {
            int rarityTier = switch (new ItemStack(item).getRarity()) {
                case EPIC -> WAIT_TIERS.length - 1;
                case RARE -> 2;
                case UNCOMMON -> 1;
                default -> -1;
            };
            // Rarity can raise the family tier but never lower it. "diamond_hoe" gets tier 2 from
            // its family; an EPIC drop would lift it to 4.
            tier = Math.max(tier, rarityTier);
        }
        // With no exact hit, no family match and a COMMON or unresolved drop, tier is still -1 and
        // the window becomes tier 1, {6000, 9600} ticks.
        return WAIT_TIERS[tier >= 0 ? tier : DEFAULT_WAIT_TIER];
    }

    /** Curated drop item paths for hunt keywords. */
    private static final Map<String, String> VIRTUAL_HUNT_DROPS = Map.ofEntries(
        Map.entry("ghast_tear", "ghast_tear"),
        Map.entry("blaze_rod", "blaze_rod"),
        Map.entry("ender_pearl", "ender_pearl"),
        Map.entry("bone", "bone"),
        Map.entry("arrow", "arrow"),
        Map.entry("string", "string"),
        Map.entry("spider_eye", "spider_eye"),
        Map.entry("gunpowder", "gunpowder"),
        Map.entry("rotten_flesh", "rotten_flesh"),
        Map.entry("slime_ball", "slime_ball"),
        Map.entry("ink_sac", "ink_sac"),
        Map.entry("phantom_membrane", "phantom_membrane"));

    /** The same contract for gather windows: the mined substance's drop, not
     *  the vein it sits in (iron reports raw iron, not ore blocks). */
    private static final Map<String, String> VIRTUAL_GATHER_DROPS = Map.ofEntries(
        Map.entry("coal", "coal"),
        Map.entry("iron", "raw_iron"),
        Map.entry("copper", "raw_copper"),
        Map.entry("gold", "raw_gold"),
        Map.entry("redstone", "redstone"),
        Map.entry("lapis", "lapis_lazuli"),
        Map.entry("diamond", "diamond"),
        Map.entry("emerald", "emerald"),
        Map.entry("quartz", "quartz"),
        Map.entry("nether_gold", "raw_gold"),
        Map.entry("netherite", "ancient_debris"),
        Map.entry("debris", "ancient_debris"),
        Map.entry("ore", "raw_iron"),
        Map.entry("ores", "raw_iron"));

    /**
     * The curated drop item path for a virtual commission of this keyword,
     * or null if none is listed.
     */
    @Nullable
    public static String getVirtualDropItemId(String keyword, String kind) {
        // No trimming or space replacement here, so "spider eye" misses the table unless the
        // caller normalised it.
        String k = keyword.toLowerCase();
        return "hunt".equals(kind) ? VIRTUAL_HUNT_DROPS.get(k) : VIRTUAL_GATHER_DROPS.get(k);
    }

    /**
     * Primary-drop fallback for hunt keywords that name a mob not in
     * {@link #VIRTUAL_HUNT_DROPS}: one characteristic vanilla drop per type.
     */
    private static final Map<EntityType<?>, String> MOB_PRIMARY_DROP = Map.ofEntries(
        Map.entry(EntityType.BLAZE, "blaze_rod"),
        Map.entry(EntityType.GHAST, "ghast_tear"),
        Map.entry(EntityType.ENDERMAN, "ender_pearl"),
        Map.entry(EntityType.SKELETON, "bone"),
        Map.entry(EntityType.WITHER_SKELETON, "coal"),
        Map.entry(EntityType.ZOMBIE, "rotten_flesh"),
        Map.entry(EntityType.SPIDER, "string"),
        Map.entry(EntityType.CAVE_SPIDER, "string"),
        Map.entry(EntityType.CREEPER, "gunpowder"),
        Map.entry(EntityType.PHANTOM, "phantom_membrane"),
        Map.entry(EntityType.SLIME, "slime_ball"),
        Map.entry(EntityType.SQUID, "ink_sac"));

    /**
     * Resolve the item a virtual commission of this keyword yields.
     * Uses the path {@link #getVirtualDropItemId} returns first; unlisted
     * keywords fall back to {@link #findItem} and, for hunts, to the mob's
     * primary drop. Null means no item could be resolved.
     */
    @Nullable
    public static Item resolveVirtualDrop(String keyword, String kind) {
        String curated = getVirtualDropItemId(keyword, kind);
        // A curated path wins outright. If it names no registered item the result is null, with no
        // further fallback.
        if (curated != null) return itemAt(ResourceLocation.withDefaultNamespace(curated));
        String k = keyword.toLowerCase(Locale.ROOT).trim();
        Item item = findItem(k);
        // One trailing "s" is dropped for plurals, so "bones" resolves as "bone".
        if (item == null && k.endsWith("s")) item = findItem(k.substring(0, k.length() - 1));
        if (item != null) return item;
        if ("hunt".equals(kind)) {
            // The first matched mob type that has a listed primary drop decides the item.
            Iterable<EntityType<?>> types = MobKeywordMatcher.getTargetEntityTypes(k.replace(' ', '_'));
            if (types != null) {
                for (EntityType<?> type : types) {
                    String drop = MOB_PRIMARY_DROP.get(type);
                    if (drop != null) {
                        return itemAt(ResourceLocation.withDefaultNamespace(drop));
                    }
                }
            }
        }
        return null;
    }

    /** Material families in lookup-precedence order (never free text). */
    private static final String[] MATERIAL_TAGS = {"raw_materials", "gems", "ingots", "dusts"};

    /**
     * Lookup order: explicit id, exact path, material tags, then display name.
     */
    @Nullable
    private static Item findItem(String name) {
        String id = name.replace(' ', '_');
        // Explicit ids bypass guesswork entirely.
        int colon = id.indexOf(':');
        if (colon >= 0) {
            // If the explicit id doesn't resolve, the lookup goes on with only its path, so an
            // unknown namespace still finds a same-named item.
            Item exact = itemAt(ResourceLocation.tryParse(id));
            if (exact != null) return exact;
            id = id.substring(colon + 1);
        }
        ItemIndex index = itemIndex();
        Item byPath = index.byPath.get(id);
        if (byPath != null) {
            // When several namespaces share a path, the item seen first while building the index
            // is used.
            if (index.sharedPaths.contains(id)) {
                ZallaBex.LOGGER.warn("[Commission] several mods register '{}', using {}",
                        id, BuiltInRegistries.ITEM.getKey(byPath));
            }
            return byPath;
        }
        for (String family : MATERIAL_TAGS) {
            // A path with characters illegal in an id yields null and that family is skipped. The
            // first item in a matching "c" tag is taken.
            ResourceLocation tagId = ResourceLocation.tryBuild("c", family + "/" + id);
            if (tagId == null) continue;
            Optional<Item> tagged = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tagId))
                    .flatMap(set -> set.stream().findFirst())
                    .map(Holder::value);
            if (tagged.isPresent()) return tagged.get();
        }
        // The display name reaches items whose registry path differs from
        // the word used for them.
        return index.byName.get(nameKey(id));
    }

    @Nullable
    private static Item itemAt(@Nullable ResourceLocation id) {
        // A missing id gives null, and air is never returned as an item.
        return id == null ? null
                : BuiltInRegistries.ITEM.getOptional(id).filter(i -> i != Items.AIR).orElse(null);
    }

    /** Registry scans run once per loaded language, never per utterance. */
    private record ItemIndex(Language language,
                             Map<String, Item> byPath,
                             Map<String, Item> byName,
                             Set<String> sharedPaths) {}
    @Nullable private static ItemIndex itemIndex;

    private static ItemIndex itemIndex() {
        Language language = Language.getInstance();
        ItemIndex index = itemIndex;
        // The index is rebuilt whenever the active Language instance changes, since display names
        // depend on it.
        if (index != null && index.language == language) return index;
        Map<String, Item> byPath = new HashMap<>();
        Map<String, Item> byName = new HashMap<>();
        Set<String> sharedPaths = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            // putIfAbsent returns the earlier item on a repeated path; that path is marked shared
            // and the first item kept.
            if (byPath.putIfAbsent(path, item) != null) sharedPaths.add(path);
            String shown = nameKey(item.getDescription().getString());
            // Names that reduce to nothing are skipped; on a clash the first item keeps the name.
            if (!shown.isEmpty()) byName.putIfAbsent(shown, item);
        }
        index = new ItemIndex(language, byPath, byName, sharedPaths);
        itemIndex = index;
        return index;
    }

    /** Comparison form ignoring case, whitespace, underscores, apostrophes and hyphens. */
    private static String nameKey(String s) {
        // "Jack o'Lantern" and "jack_o_lantern" both reduce to "jackolantern".
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_'-]", "");
    }
}
