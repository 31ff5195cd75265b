// Stand-in for Kaleidoscope Cookery's ChoppingBoardRecipe: an item cut a number of times into its result.
package com.github.ysbbbbbb.kaleidoscopecookery.crafting.recipe;

import com.github.ysbbbbbb.kaleidoscopecookery.KaleidoscopeCookery;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ChoppingBoardRecipe implements Recipe<RecipeInput> {
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cutCount;

    public ChoppingBoardRecipe(Ingredient ingredient, ItemStack result, int cutCount) {
        this.ingredient = ingredient;
        this.result = result;
        this.cutCount = cutCount;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return List.of(ingredient);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    public int getCutCount() {
        return cutCount;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public RecipeType<?> getType() {
        return KaleidoscopeCookery.CHOPPING_BOARD;
    }
}
