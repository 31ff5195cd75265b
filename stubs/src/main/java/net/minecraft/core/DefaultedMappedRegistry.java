// Stand-in for Minecraft's DefaultedMappedRegistry: MappedRegistry whose get/getKey fall back to the default entry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = super.getKey(value);
        return key != null ? key : defaultKey;
    }

    @Override
    public T get(@Nullable ResourceLocation name) {
        T value = super.get(name);
        return value != null ? value : super.get(defaultKey);
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation name) {
        return Optional.ofNullable(super.get(name));
    }
}
