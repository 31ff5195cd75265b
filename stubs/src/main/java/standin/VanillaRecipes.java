// Stand-in for Minecraft's vanilla recipe data (data/minecraft/recipe): the crafting recipes the jobs use, loaded into the server's RecipeManager.
package standin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;

final class VanillaRecipes {
    private VanillaRecipes() {
    }

    static List<RecipeHolder<?>> all() {
        // #minecraft:planks as an ingredient: any of the planks there are.
        Ingredient planks = Ingredient.of(Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.CHERRY_PLANKS);
        Ingredient stick = Ingredient.of(Items.STICK);
        // Vanilla's oak_planks recipe takes the whole #minecraft:oak_logs tag, not just the oak
        // log. Vanilla also gives these recipes their own groups and book categories, where every
        // one here has an empty group and MISC.
        return List.of(
                shapeless("oak_planks", new ItemStack(Blocks.OAK_PLANKS, 4), Ingredient.of(Blocks.OAK_LOG)),
                shaped("stick", new ItemStack(Items.STICK, 4), Map.of('#', planks), "#", "#"),
                shaped("crafting_table", new ItemStack(Blocks.CRAFTING_TABLE), Map.of('#', planks), "##", "##"),
                shaped("wooden_pickaxe", new ItemStack(Items.WOODEN_PICKAXE), Map.of('X', planks, '#', stick), "XXX", " # ", " # "),
                shaped("bread", new ItemStack(Items.BREAD), Map.of('#', Ingredient.of(Items.WHEAT)), "###"));
    }

    private static RecipeHolder<?> shaped(String id, ItemStack result, Map<Character, Ingredient> key, String... rows) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new ShapedRecipe("", CraftingBookCategory.MISC, ShapedRecipePattern.of(key, rows), result));
    }

    private static RecipeHolder<?> shapeless(String id, ItemStack result, Ingredient... ingredients) {
        NonNullList<Ingredient> list = NonNullList.withSize(ingredients.length, Ingredient.EMPTY);
        for (int i = 0; i < ingredients.length; i++) {
            list.set(i, ingredients[i]);
        }
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new ShapelessRecipe("", CraftingBookCategory.MISC, result, list));
    }
}
