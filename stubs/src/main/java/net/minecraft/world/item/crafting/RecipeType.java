// Stand-in for Minecraft's RecipeType: the registered kinds of recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Minecraft also registers smelting, blasting, smoking, stonecutting and smithing types, which
     * are absent here.
     */
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> register(String identifier) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.withDefaultNamespace(identifier),
                new RecipeType<T>() {
                    @Override
                    public String toString() {
                        return identifier;
                    }
                });
    }
}
