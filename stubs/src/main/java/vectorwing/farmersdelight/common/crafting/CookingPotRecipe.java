// Stand-in for Farmer's Delight's CookingPotRecipe: ingredients simmered in the cooking pot into a meal, served in its container.
package vectorwing.farmersdelight.common.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

import vectorwing.farmersdelight.FarmersDelight;

public class CookingPotRecipe implements Recipe<RecipeInput> {
    private final List<Ingredient> ingredients;
    private final ItemStack result;
    private final ItemStack container;
    private final int cookTime;

    /**
     * This stub carries no experience or group, unlike Farmer's Delight's recipe, which also holds
     * both.
     */
    public CookingPotRecipe(List<Ingredient> ingredients, ItemStack result, ItemStack container, int cookTime) {
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
        this.container = container;
        this.cookTime = cookTime;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    public ItemStack getOutputContainer() {
        return container.copy();
    }

    public int getCookTime() {
        return cookTime;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public RecipeType<?> getType() {
        return FarmersDelight.COOKING;
    }
}
