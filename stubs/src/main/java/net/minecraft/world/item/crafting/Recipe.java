// Stand-in for Minecraft's Recipe: ingredients, a fixed result and the recipe's type.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    /**
     * An immutable List.of() here; Minecraft returns a new, mutable NonNullList.
     */
    default List<Ingredient> getIngredients() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    RecipeType<?> getType();
}
