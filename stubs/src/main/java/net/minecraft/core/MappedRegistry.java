// Stand-in for Minecraft's MappedRegistry: a registry kept in plain maps, with tag members bound by value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * Gives entries no integer ids, unlike Minecraft's, which has getId and byId.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Never refuses because the registry is frozen; Minecraft's register throws once the registry
     * is frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        if (byLocation.containsKey(key.location())) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, key, value);
        byLocation.put(key.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    // Adds members to a tag (creating it when new).
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        // Members are only added, never removed; Minecraft's bindTags replaces all tag contents at
        // once.
        tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(values);
    }

    boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    Stream<TagKey<T>> tagsOf(T value) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceKey<T> key) {
        Holder.Reference<T> holder = key == null ? null : byLocation.get(key.location());
        return holder == null ? null : holder.value();
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation name) {
        Holder.Reference<T> holder = name == null ? null : byLocation.get(name);
        return holder == null ? null : holder.value();
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return byLocation.containsKey(name);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Stream<T> stream() {
        return byLocation.values().stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byLocation.get(key.location()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return byLocation.values().stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Set<T> members = tags.get(tag);
        if (members == null) {
            return Optional.empty();
        }
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : members) {
            holders.add(wrapAsHolder(value));
        }
        return Optional.of(new HolderSet.Named<>(tag, holders));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return getHolder(key);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return getTag(tag);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
