package com.zallabex.ai.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolves a gather keyword ("tree", "iron", "stone"…) against a block id, and
 * tests dropped item ids against the same keyword for drop counting.
 * Known keywords match curated id sets or id shapes; any other keyword falls
 * back to a plain substring match on the id path.
 */
public final class BlockKeywordMatcher {

    /**
     * Block-category resolvers keyed by lower-case keyword. Each predicate sees only the id path,
     * so the namespace never affects a match.
     */
    private static final Map<String, Predicate<String>> CATEGORIES = new HashMap<>();
    /**
     * Drop resolvers are kept apart from the block ones because a block and its drop differ: an
     * iron ore block is counted through the "raw_iron" item.
     */
    private static final Map<String, Predicate<String>> DROP_ITEMS = new HashMap<>();
    /**
     * Order matters: reverseCategory returns the name of the first predicate that matches.
     */
    private static final List<CanonicalCategory> REVERSE_CATEGORIES = new ArrayList<>();

    private record CanonicalCategory(String name, Predicate<String> predicate) {}

    /** Natural stone blocks matched by the "stone" keywords. */
    private static final Set<String> STONE_BLOCKS = Set.of("stone", "deepslate",
            "granite", "andesite", "diorite", "tuff", "calcite", "basalt",
            "smooth_basalt", "blackstone", "sandstone", "red_sandstone");
    /** Item ids that count as stone drops, including the cobbled forms. */
    private static final Set<String> STONE_DROPS = Set.of("stone", "cobblestone",
            "deepslate", "cobbled_deepslate", "granite", "andesite", "diorite",
            "tuff", "calcite", "basalt", "smooth_basalt", "blackstone",
            "sandstone", "red_sandstone");
    /** Shared by the dirt block categories and the dirt drop counting. */
    private static final Set<String> DIRT_PATHS = Set.of("dirt", "coarse_dirt",
            "rooted_dirt", "grass_block", "podzol", "mycelium", "mud");
    /**
     * Block sand spans all four paths, but sand drop counting only accepts "sand" and "red_sand".
     */
    private static final Set<String> SAND_PATHS = Set.of("sand", "red_sand",
            "soul_sand", "soul_soil");
    /**
     * "flower" has no entry in CATEGORIES, so matches() handles it with the substring fallback.
     */
    private static final Set<String> FLOWER_PATHS = Set.of("dandelion",
            "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
            "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy",
            "cornflower", "lily_of_the_valley", "torchflower", "wither_rose");

    /** Generic tree keywords plus the wood species names. */
    private static final Set<String> TREE_KEYWORDS = new HashSet<>();

    // Drop-item resolvers: keyword → predicate over a dropped item's path.
    static {
        // A tree counts its logs, stems and bamboo blocks.
        Predicate<String> wood = id -> id.endsWith("_log") || id.endsWith("_stem")
                || id.equals("bamboo_block");
        // Generic tree drops count only logs, stems and bamboo blocks, not "_wood" or "_hyphae"
        // items.
        for (String k : new String[]{"tree", "trees", "wood", "log", "logs", "chop", "timber"}) {
            DROP_ITEMS.put(k, wood);
        }
        for (String species : new String[]{"oak", "birch", "spruce", "jungle",
                "acacia", "dark_oak", "cherry", "mangrove", "pale_oak",
                "crimson", "warped"}) {
            // Species drops use woodOf, so they also count wood, hyphae and stripped forms of that
            // species.
            DROP_ITEMS.put(species, woodOf(species));
        }
        // Specific ore keywords count the material the ore drops, not the ore block.
        DROP_ITEMS.put("iron", id -> id.equals("raw_iron"));
        DROP_ITEMS.put("gold", id -> id.equals("raw_gold"));
        DROP_ITEMS.put("nether_gold", id -> id.equals("raw_gold") || id.equals("gold_nugget"));
        DROP_ITEMS.put("copper", id -> id.equals("raw_copper"));
        DROP_ITEMS.put("coal", id -> id.equals("coal"));
        DROP_ITEMS.put("diamond", id -> id.equals("diamond"));
        DROP_ITEMS.put("redstone", id -> id.equals("redstone"));
        DROP_ITEMS.put("lapis", id -> id.equals("lapis_lazuli"));
        DROP_ITEMS.put("emerald", id -> id.equals("emerald"));
        DROP_ITEMS.put("quartz", id -> id.equals("quartz"));
        // "debris" has no drop entry; its substring fallback still counts "ancient_debris".
        DROP_ITEMS.put("netherite", id -> id.equals("ancient_debris"));
        // Generic "ore"/"ores" span every ore drop.
        Predicate<String> anyOreDrop = id -> id.startsWith("raw_")
                || id.equals("coal") || id.equals("diamond")
                || id.equals("redstone") || id.equals("lapis_lazuli")
                || id.equals("emerald") || id.equals("quartz")
                || id.equals("ancient_debris");
        DROP_ITEMS.put("ore", anyOreDrop);
        DROP_ITEMS.put("ores", anyOreDrop);

        // Material categories: exact, curated drop-id sets.
        DROP_ITEMS.put("stone", STONE_DROPS::contains);
        DROP_ITEMS.put("stones", STONE_DROPS::contains);
        DROP_ITEMS.put("rock", STONE_DROPS::contains);
        // The dirt family shares one set for blocks and drops, so the blocks and their dirt drop
        // both count.
        DROP_ITEMS.put("dirt", DIRT_PATHS::contains);
        DROP_ITEMS.put("earth", DIRT_PATHS::contains);
        DROP_ITEMS.put("soil", DIRT_PATHS::contains);
        DROP_ITEMS.put("ground", DIRT_PATHS::contains);
        Predicate<String> sandDrop = id -> id.equals("sand") || id.equals("red_sand");
        DROP_ITEMS.put("sand", sandDrop);
        DROP_ITEMS.put("gravel", id -> id.equals("gravel"));
        // The clay block drops "clay_ball", not "clay".
        DROP_ITEMS.put("clay", id -> id.equals("clay_ball"));
        DROP_ITEMS.put("andesite", id -> id.equals("andesite"));
        DROP_ITEMS.put("granite", id -> id.equals("granite"));
        DROP_ITEMS.put("diorite", id -> id.equals("diorite"));

        // A flower drops itself.
        DROP_ITEMS.put("flower", FLOWER_PATHS::contains);
    }

    /**
     * This is a substring test, so "iron" also matches "deepslate_iron_ore", and "gold" matches
     * "nether_gold_ore".
     */
    private static Predicate<String> oreOf(String metal) {
        return id -> id.endsWith("_ore") && id.contains(metal);
    }

    /** Logs, wood, stems and hyphae of one species, stripped or not. */
    private static Predicate<String> woodOf(String species) {
        return id -> {
            // Only one "stripped_" prefix is removed, e.g. "stripped_oak_log" becomes "oak_log".
            String base = id.startsWith("stripped_") ? id.substring("stripped_".length()) : id;
            return base.equals(species + "_log") || base.equals(species + "_wood")
                    || base.equals(species + "_stem") || base.equals(species + "_hyphae");
        };
    }

    static { // Block-category resolvers: keyword → predicate over a block's path.
        // Block trees also include "_wood" and "_hyphae", unlike the generic tree drop predicate.
        Predicate<String> isTree = id -> id.endsWith("_log")
                || id.endsWith("_wood") || (id.endsWith("_stem")
                        && !id.endsWith("pumpkin_stem") && !id.endsWith("melon_stem"))
                || id.endsWith("_hyphae") || id.equals("bamboo_block");
        for (String k : new String[]{"tree", "trees", "wood", "log", "logs",
                "chop", "timber"}) {
            CATEGORIES.put(k, isTree);
            // TREE_KEYWORDS is declared above this block. Static initialisers run in textual
            // order, so moving the declaration below would leave it null here.
            TREE_KEYWORDS.add(k);
        }
        // Species keywords match that species' logs, wood, stems and hyphae,
        // with "stripped_" peeled once.
        for (String species : new String[]{"oak", "birch", "spruce", "jungle",
                "acacia", "dark_oak", "cherry", "mangrove", "pale_oak",
                "crimson", "warped"}) {
            CATEGORIES.put(species, woodOf(species));
            TREE_KEYWORDS.add(species);
        }
        // Ore keywords: a "*_ore" id containing the metal, plus netherite's debris.
        Predicate<String> isAnyOre = id -> id.endsWith("_ore")
                || id.equals("ancient_debris");
        CATEGORIES.put("ore", isAnyOre);
        CATEGORIES.put("ores", isAnyOre);
        CATEGORIES.put("iron", oreOf("iron"));
        CATEGORIES.put("coal", oreOf("coal"));
        CATEGORIES.put("diamond", oreOf("diamond"));
        CATEGORIES.put("gold", oreOf("gold"));
        // "nether_gold" matches every gold ore, overworld and nether alike.
        CATEGORIES.put("nether_gold", oreOf("gold"));
        CATEGORIES.put("copper", oreOf("copper"));
        CATEGORIES.put("redstone", oreOf("redstone"));
        CATEGORIES.put("lapis", oreOf("lapis"));
        CATEGORIES.put("emerald", oreOf("emerald"));
        CATEGORIES.put("quartz", oreOf("quartz"));
        // "ancient_debris" does not end in "_ore", so netherite needs its own predicate.
        Predicate<String> isDebris = id -> id.equals("ancient_debris");
        CATEGORIES.put("netherite", isDebris);
        CATEGORIES.put("debris", isDebris);
        // Natural stones from the curated set; "rock" means the same set.
        Predicate<String> isStone = STONE_BLOCKS::contains;
        CATEGORIES.put("stone", isStone);
        CATEGORIES.put("stones", isStone);
        CATEGORIES.put("rock", isStone);
        CATEGORIES.put("andesite", id -> id.equals("andesite"));
        CATEGORIES.put("granite", id -> id.equals("granite"));
        CATEGORIES.put("diorite", id -> id.equals("diorite"));
        Predicate<String> isDirt = DIRT_PATHS::contains;
        CATEGORIES.put("dirt", isDirt);
        CATEGORIES.put("earth", isDirt);
        CATEGORIES.put("soil", isDirt);
        CATEGORIES.put("ground", isDirt);
        Predicate<String> isSand = SAND_PATHS::contains;
        CATEGORIES.put("sand", isSand);
        Predicate<String> isGravel = id -> id.equals("gravel");
        CATEGORIES.put("gravel", isGravel);
        Predicate<String> isClay = id -> id.equals("clay");
        CATEGORIES.put("clay", isClay);

        // Display categories in fixed priority order: the first match names the block.
        REVERSE_CATEGORIES.add(new CanonicalCategory("tree", isTree));
        REVERSE_CATEGORIES.add(new CanonicalCategory("iron", oreOf("iron")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("coal", oreOf("coal")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("diamond", oreOf("diamond")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("gold", oreOf("gold")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("copper", oreOf("copper")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("redstone", oreOf("redstone")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("lapis", oreOf("lapis")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("emerald", oreOf("emerald")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("quartz", oreOf("quartz")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("netherite", isDebris));
        // Any other ore falls under the generic "ore" name.
        REVERSE_CATEGORIES.add(new CanonicalCategory("ore", isAnyOre));
        REVERSE_CATEGORIES.add(new CanonicalCategory("andesite", id -> id.equals("andesite")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("granite", id -> id.equals("granite")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("diorite", id -> id.equals("diorite")));
        REVERSE_CATEGORIES.add(new CanonicalCategory("stone", isStone));
        REVERSE_CATEGORIES.add(new CanonicalCategory("dirt", isDirt));
        REVERSE_CATEGORIES.add(new CanonicalCategory("sand", isSand));
        REVERSE_CATEGORIES.add(new CanonicalCategory("gravel", isGravel));
        REVERSE_CATEGORIES.add(new CanonicalCategory("clay", isClay));
        REVERSE_CATEGORIES.add(new CanonicalCategory("flower", FLOWER_PATHS::contains));
    }

    /** Keywords whose meaning is natural ore. */
    private static final Set<String> ORE_KEYWORDS = Set.of("ore", "ores", "iron",
            "coal", "diamond", "gold", "nether_gold", "copper", "redstone",
            "lapis", "emerald", "quartz", "netherite", "debris");

    private BlockKeywordMatcher() {}

    /** True if the keyword is a generic tree keyword or a wood species name. */
    public static boolean isTreeCategory(String keyword) {
        if (keyword == null) return false;
        return TREE_KEYWORDS.contains(keyword.toLowerCase());
    }

    public static boolean isOreCategory(String keyword) {
        if (keyword == null) return false;
        return ORE_KEYWORDS.contains(keyword.toLowerCase());
    }

    /** True if the block's id belongs to the gather keyword's family; unknown
     *  keywords fall back to a substring match on the id path. */
    public static boolean matches(String keyword, ResourceLocation blockId) {
        // An empty keyword is rejected here; otherwise the substring fallback would match every
        // block.
        if (keyword == null || keyword.isEmpty() || blockId == null) return false;
        // A namespaced keyword ("minecraft:oak_log") is compared by its path, like the id.
        String k = keyword.toLowerCase().substring(keyword.indexOf(':') + 1);
        String path = blockId.getPath();
        Predicate<String> resolver = CATEGORIES.get(k);
        return resolver != null ? resolver.test(path) : path.contains(k);
    }

    /** True if a dropped item counts toward the keyword's gather count; unknown
     *  keywords fall back to a substring match on the item path. */
    public static boolean isCountableDrop(String category, ResourceLocation itemId) {
        // An empty category is not rejected; its substring fallback counts every item.
        if (category == null || itemId == null) return false;
        String k = category.toLowerCase().substring(category.indexOf(':') + 1);
        Predicate<String> pred = DROP_ITEMS.get(k);
        return pred != null ? pred.test(itemId.getPath()) : itemId.getPath().contains(k);
    }

    /** Display category for a block, or null when none applies. */
    public static String reverseCategory(ResourceLocation blockId) {
        // Returns null for a block outside every listed category.
        if (blockId == null) return null;
        String path = blockId.getPath();
        for (CanonicalCategory category : REVERSE_CATEGORIES) {
            if (category.predicate().test(path)) return category.name();
        }
        return null;
    }
}
