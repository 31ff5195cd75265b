// Stand-in for Farmer's Delight's mod entry: registers its cooking pot, feast, foods, heat sources tag and the cooking recipe type; its recipes are its data pack.
package vectorwing.farmersdelight;

import java.util.List;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.FeastBlock;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public final class FarmersDelight {
    public static final String MOD_ID = "farmersdelight";
    public static final TagKey<Block> HEAT_SOURCES = TagKey.create(Registries.BLOCK, id("heat_sources"));
    public static final RecipeType<CookingPotRecipe> COOKING = new RecipeType<>() {
        @Override
        public String toString() {
            return MOD_ID + ":cooking";
        }
    };
    public static BlockEntityType<CookingPotBlockEntity> COOKING_POT_ENTITY;
    static Item vegetableSoup, roastChicken;

    public FarmersDelight() {
        // The real mod adds its entries through deferred registers during registration. Here they
        // go straight into the built-in registries when the constructor runs, so it must run
        // before those registries are frozen.
        Registry.register(BuiltInRegistries.RECIPE_TYPE, id("cooking"), COOKING);
        vegetableSoup = item("vegetable_soup", new Item(new Item.Properties().stacksTo(16).craftRemainder(Items.BOWL)
                .food(new FoodProperties.Builder().nutrition(12).saturationModifier(0.8F).build())));
        roastChicken = item("roast_chicken", new Item(new Item.Properties().stacksTo(16).craftRemainder(Items.BOWL)
                .food(new FoodProperties.Builder().nutrition(14).saturationModifier(0.75F).build())));
        Block pot = block("cooking_pot", new CookingPotBlock(BlockBehaviour.Properties.of().strength(0.5F)));
        block("roast_chicken_block", new FeastBlock(BlockBehaviour.Properties.of().strength(0.5F), () -> roastChicken, true));
        // This block entity type is built but never registered. The heat sources tag is bound in
        // code to the campfire alone, while the real mod registers its type and its tag lists more
        // blocks.
        COOKING_POT_ENTITY = new BlockEntityType<>(CookingPotBlockEntity::new, Set.of(pot));
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(HEAT_SOURCES, List.of(Blocks.CAMPFIRE));
    }

    // data/farmersdelight/recipe
    public static List<RecipeHolder<?>> recipes() {
        return List.of(new RecipeHolder<>(id("cooking/vegetable_soup"), new CookingPotRecipe(
                List.of(Ingredient.of(Items.CARROT), Ingredient.of(Items.POTATO), Ingredient.of(Items.BEEF)),
                new ItemStack(vegetableSoup), new ItemStack(Items.BOWL), 200)));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static Item item(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }

    private static Block block(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, id(path), block);
        item(path, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
