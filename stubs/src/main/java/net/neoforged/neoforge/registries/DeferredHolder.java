// Stand-in for NeoForge's DeferredHolder: a registry entry known by id, bound to its value when registration runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @Override
    public T get() {
        // Only a value handed to bind by DeferredRegister counts here, where NeoForge looks the
        // key up in the live registry, so a holder made with create for an entry registered
        // elsewhere resolves there but throws here.
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) {
        this.value = (T) registered;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
