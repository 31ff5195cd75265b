// Stand-in for Minecraft's RecipeManager: the loaded recipes, grouped by type.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        // A fresh mutable list is built on each call here; Minecraft returns its own immutable
        // per-type list.
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        }
        return out;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byName.values());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) map.put(holder.id(), holder);
        byName = map;
    }
}
