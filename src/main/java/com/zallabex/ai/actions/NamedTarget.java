package com.zallabex.ai.actions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves loosely written names to one or more entity types.
 *
 * <p>Casing, spaces and hyphens don't matter — spaces and hyphens collapse to
 * underscores first. The name is then tried as an exact registry id, as an
 * entity-type tag, and, without a namespace, as a path in any namespace. A leading
 * {@code #} names a tag only, and a trailing {@code s} is dropped so a plural still
 * lands on its singular form.</p>
 */
public final class NamedTarget {

    private NamedTarget() {
    }

    /**
     * Find the entity types a name refers to, or null if it matches none.
     */
    @Nullable
    public static Predicate<EntityType<?>> resolve(String name) {
        if (name == null) {
            return null;
        }
        // "Zombie Villager" and "zombie-villager" both become "zombie_villager".
        String key = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (key.isEmpty()) {
            return null;
        }
        // A leading # names an entity-type tag.
        if (key.charAt(0) == '#') {
            // A # name is only tried as a tag, with no plural retry.
            return tag(key.substring(1));
        }
        Predicate<EntityType<?>> hit = exact(key);
        if (hit == null) {
            hit = tag(key);
        }
        // A name that has a namespace skips the any-namespace search.
        if (hit == null && key.indexOf(':') < 0) {
            hit = anyNamespace(key);
        }
        // Try the name without a trailing s, so plurals resolve to their singular.
        if (hit == null && key.length() > 1 && key.endsWith("s")) {
            hit = resolve(key.substring(0, key.length() - 1));
        }
        return hit;
    }

    /** The name as a registry id; a bare path defaults to {@code minecraft:}. */
    @Nullable
    private static Predicate<EntityType<?>> exact(String key) {
        // tryParse gives null for characters an id can't hold, so such names just don't match.
        ResourceLocation id = ResourceLocation.tryParse(key);
        if (id == null) {
            return null;
        }
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (type.isEmpty()) {
            return null;
        }
        EntityType<?> resolved = type.get();
        return entity -> entity == resolved;
    }

    /** Every entity a tag of that name lands on. */
    @Nullable
    private static Predicate<EntityType<?>> tag(String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        if (id == null) {
            return null;
        }
        TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE, id);
        // An unknown tag gives null so the caller moves on to the next lookup.
        if (BuiltInRegistries.ENTITY_TYPE.getTag(tag).isEmpty()) {
            return null;
        }
        // Membership is checked when the predicate is tested, not when it is built.
        return entity -> entity.is(tag);
    }

    /** Any entity whose path is the name, whatever namespace carries it. */
    @Nullable
    private static Predicate<EntityType<?>> anyNamespace(String path) {
        Set<EntityType<?>> matches = new HashSet<>();
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (id.getPath().equals(path)) {
                // The same path in several namespaces collects all of them.
                matches.add(BuiltInRegistries.ENTITY_TYPE.get(id));
            }
        }
        return matches.isEmpty() ? null : matches::contains;
    }
}
