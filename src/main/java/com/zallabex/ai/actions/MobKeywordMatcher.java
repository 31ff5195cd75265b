package com.zallabex.ai.actions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Keyword-based mob hunt targets.
 *
 * <p>Resources map to the entities they're harvested from, matched against
 * entity types and the item ids of what they drop.</p>
 */
public final class MobKeywordMatcher {

    private MobKeywordMatcher() {}

    /**
     * A hunt target for a keyword. Covers both the entities whose death drops
     * match, and the item-id paths that count toward the goal.
     */
    private record HuntTarget(
        Set<EntityType<?>> entities,
        Predicate<String> countItem
    ) {}

    /**
     * Filled only in the static block; keys are lowercased on put and on every lookup, so keywords
     * match case-insensitively.
     */
    private static final Map<String, HuntTarget> TARGETS = new HashMap<>();

    static {
        // ── Livestock ─────────────────────────────────────────────
        reg("beef",      Set.of(EntityType.COW),       p -> p.equals("beef"));
        // Aliases count the raw drop: asking for steak counts beef, not a cooked item.
        reg("steak",     Set.of(EntityType.COW),       p -> p.equals("beef"));
        reg("leather",   Set.of(EntityType.COW),       p -> p.equals("leather"));
        reg("porkchop",  Set.of(EntityType.PIG),       p -> p.equals("porkchop"));
        reg("pork",      Set.of(EntityType.PIG),       p -> p.equals("porkchop"));
        reg("mutton",    Set.of(EntityType.SHEEP),     p -> p.equals("mutton"));
        // The suffix test counts wool of any colour.
        reg("wool",      Set.of(EntityType.SHEEP),     p -> p.endsWith("_wool"));
        reg("chicken",   Set.of(EntityType.CHICKEN),   p -> p.equals("chicken"));
        reg("poultry",   Set.of(EntityType.CHICKEN),   p -> p.equals("chicken"));
        reg("feather",   Set.of(EntityType.CHICKEN),   p -> p.equals("feather"));
        reg("rabbit",    Set.of(EntityType.RABBIT),    p -> p.equals("rabbit"));
        reg("rabbit_hide", Set.of(EntityType.RABBIT),  p -> p.equals("rabbit_hide"));
        // Eggs are tied to chickens, though they are laid rather than dropped on death.
        reg("egg",       Set.of(EntityType.CHICKEN),   p -> p.equals("egg"));

        // ── Hostile mob materials ─────────────────────────────────
        reg("bone",      Set.of(EntityType.SKELETON, EntityType.WITHER_SKELETON),
            p -> p.equals("bone"));
        reg("arrow",     Set.of(EntityType.SKELETON),  p -> p.equals("arrow"));
        reg("string",    Set.of(EntityType.SPIDER, EntityType.CAVE_SPIDER),
            p -> p.equals("string"));
        reg("spider_eye",Set.of(EntityType.SPIDER, EntityType.CAVE_SPIDER),
            p -> p.equals("spider_eye"));
        reg("gunpowder", Set.of(EntityType.CREEPER),   p -> p.equals("gunpowder"));
        reg("ender_pearl", Set.of(EntityType.ENDERMAN), p -> p.equals("ender_pearl"));
        // Alternative spellings map to the same entities and item.
        reg("enderpearl",  Set.of(EntityType.ENDERMAN), p -> p.equals("ender_pearl"));
        reg("rotten_flesh", Set.of(EntityType.ZOMBIE), p -> p.equals("rotten_flesh"));
        reg("blaze_rod", Set.of(EntityType.BLAZE),    p -> p.equals("blaze_rod"));
        reg("ghast_tear", Set.of(EntityType.GHAST),    p -> p.equals("ghast_tear"));
        reg("slime_ball", Set.of(EntityType.SLIME),    p -> p.equals("slime_ball"));
        reg("slimeball", Set.of(EntityType.SLIME),    p -> p.equals("slime_ball"));
        reg("ink_sac",   Set.of(EntityType.SQUID),     p -> p.equals("ink_sac"));
        reg("phantom_membrane", Set.of(EntityType.PHANTOM), p -> p.equals("phantom_membrane"));
    }

    private static void reg(String keyword,
                             Set<EntityType<?>> entities,
                             Predicate<String> countItem) {
        // A later reg with the same keyword replaces the earlier one.
        TARGETS.put(keyword.toLowerCase(Locale.ROOT), new HuntTarget(entities, countItem));
    }

    /** The lookup key: the keyword lowercased, a namespace ("minecraft:beef") dropped as for item ids. */
    private static String key(String keyword) {
        return keyword.toLowerCase(Locale.ROOT).substring(keyword.indexOf(':') + 1);
    }

    /** Whether {@code keyword} is a known mob-material hunt keyword. */
    public static boolean isKnownKeyword(String keyword) {
        // A null keyword throws here and in every lookup below.
        return TARGETS.containsKey(key(keyword));
    }

    /** Whether {@code type} is a mob we can hunt for {@code keyword}. */
    public static boolean matchesEntity(String keyword, EntityType<?> type) {
        HuntTarget ht = TARGETS.get(key(keyword));
        return ht != null && ht.entities.contains(type);
    }

    /** Whether {@code itemId} counts toward {@code keyword}'s hunt goal. */
    public static boolean isCountableItem(String keyword, ResourceLocation itemId) {
        HuntTarget ht = TARGETS.get(key(keyword));
        if (ht == null) return false;
        // Only the path is tested, so an item from any namespace with a matching path counts.
        return ht.countItem.test(itemId.getPath());
    }

    /** Returns the entity types associated with {@code keyword}, or null if unknown. */
    @Nullable
    public static Set<EntityType<?>> getTargetEntityTypes(String keyword) {
        HuntTarget ht = TARGETS.get(key(keyword));
        // The set registered above, made with Set.of and so unmodifiable.
        return ht != null ? ht.entities : null;
    }
}
