// Stand-in for Kaleidoscope Tavern's mod entry: registers its barrel, tap, bottles, a drink, the brew level component and the barrel recipe type; its recipes are its data pack.
package com.github.ysbbbbbb.kaleidoscopetavern;

import com.github.ysbbbbbb.kaleidoscopetavern.block.BarrelBlock;
import com.github.ysbbbbbb.kaleidoscopetavern.block.BottleBlock;
import com.github.ysbbbbbb.kaleidoscopetavern.block.DrinkBlock;
import com.github.ysbbbbbb.kaleidoscopetavern.block.TapBlock;
import com.github.ysbbbbbb.kaleidoscopetavern.blockentity.brew.BarrelBlockEntity;
import com.github.ysbbbbbb.kaleidoscopetavern.crafting.recipe.BarrelRecipe;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.material.Fluids;

public final class KaleidoscopeTavern {
    public static final String MOD_ID = "kaleidoscope_tavern";
    public static final RecipeType<BarrelRecipe> BARREL = new RecipeType<>() {
        @Override
        public String toString() {
            return MOD_ID + ":barrel";
        }
    };
    public static final DataComponentType<Integer> BREW_LEVEL = DataComponentType.<Integer>builder().build();
    public static BlockEntityType<BarrelBlockEntity> BARREL_ENTITY;
    public static BlockEntityType<TapBlock.Running> TAP_ENTITY;
    public static Block emptyBottle;
    static Block ale;

    public KaleidoscopeTavern() {
        Registry.register(BuiltInRegistries.RECIPE_TYPE, id("barrel"), BARREL);
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id("brew_level"), BREW_LEVEL);
        Block barrel = block("barrel", new BarrelBlock(props()));
        Block tap = block("tap", new TapBlock(props().noCollission()));
        emptyBottle = block("empty_bottle", new BottleBlock(props().noCollission().instabreak()));
        ale = block("ale", new DrinkBlock(props().noCollission().instabreak()));
        BARREL_ENTITY = new BlockEntityType<>(BarrelBlockEntity::new, Set.of(barrel));
        TAP_ENTITY = new BlockEntityType<>(TapBlock.Running::new, Set.of(tap));
    }

    // data/kaleidoscope_tavern/recipe
    public static List<RecipeHolder<?>> recipes() {
        return List.of(new RecipeHolder<>(id("barrel/ale"),
                new BarrelRecipe(Fluids.WATER, List.of(Ingredient.of(Items.WHEAT)), new ItemStack(ale), 100)));
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of().strength(0.5F);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static Block block(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, id(path), block);
        Registry.register(BuiltInRegistries.ITEM, id(path), new BlockItem(block, new Item.Properties().stacksTo(16)));
        return block;
    }
}
