// Stand-in for Kaleidoscope Tavern's BarrelRecipe: a barrel of a fluid with ingredients that brews into a drink, a brew level per unit of time.
package com.github.ysbbbbbb.kaleidoscopetavern.crafting.recipe;

import com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;

public record BarrelRecipe(Fluid fluid, List<Ingredient> ingredients, ItemStack result, int unitTime) implements Recipe<RecipeInput> {
    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public RecipeType<?> getType() {
        return KaleidoscopeTavern.BARREL;
    }
}
