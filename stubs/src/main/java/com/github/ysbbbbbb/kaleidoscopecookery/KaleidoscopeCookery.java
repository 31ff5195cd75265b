// Stand-in for Kaleidoscope Cookery's mod entry: registers its chopping board, kitchen knife and sliced foods, and the chopping recipe type; its recipes are its data pack.
package com.github.ysbbbbbb.kaleidoscopecookery;

import com.github.ysbbbbbb.kaleidoscopecookery.block.ChoppingBoardBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.blockentity.kitchen.ChoppingBoardBlockEntity;
import com.github.ysbbbbbb.kaleidoscopecookery.crafting.recipe.ChoppingBoardRecipe;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class KaleidoscopeCookery {
    public static final String MOD_ID = "kaleidoscope_cookery";
    public static final RecipeType<ChoppingBoardRecipe> CHOPPING_BOARD = new RecipeType<>() {
        @Override
        public String toString() {
            return MOD_ID + ":chopping_board";
        }
    };
    public static BlockEntityType<ChoppingBoardBlockEntity> CHOPPING_BOARD_ENTITY;
    public static Item knife;
    static Item slicedCarrot;

    public KaleidoscopeCookery() {
        Registry.register(BuiltInRegistries.RECIPE_TYPE, id("chopping_board"), CHOPPING_BOARD);
        knife = Registry.register(BuiltInRegistries.ITEM, id("iron_kitchen_knife"), new Item(new Item.Properties().stacksTo(1)));
        slicedCarrot = Registry.register(BuiltInRegistries.ITEM, id("sliced_carrot"), new Item(new Item.Properties()
                .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
        Block board = new ChoppingBoardBlock(BlockBehaviour.Properties.of().strength(0.5F));
        Registry.register(BuiltInRegistries.BLOCK, id("chopping_board"), board);
        Registry.register(BuiltInRegistries.ITEM, id("chopping_board"), new BlockItem(board, new Item.Properties()));
        CHOPPING_BOARD_ENTITY = new BlockEntityType<>(ChoppingBoardBlockEntity::new, Set.of(board));
    }

    // data/kaleidoscope_cookery/recipe
    public static List<RecipeHolder<?>> recipes() {
        return List.of(new RecipeHolder<>(id("chopping_board/sliced_carrot"),
                new ChoppingBoardRecipe(Ingredient.of(Items.CARROT), new ItemStack(slicedCarrot, 2), 3)));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
