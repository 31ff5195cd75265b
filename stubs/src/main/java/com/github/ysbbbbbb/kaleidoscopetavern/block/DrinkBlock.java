// Stand-in for Kaleidoscope Tavern's placed drinks: a filled bottle that keeps its brew level and drops as the drink with it.
package com.github.ysbbbbbb.kaleidoscopetavern.block;

import com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class DrinkBlock extends Block {
    public static final IntegerProperty BREW_LEVEL = IntegerProperty.create("brew_level", 0, 5);

    public DrinkBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BREW_LEVEL);
    }

    @Override
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        ItemStack drink = new ItemStack(asItem());
        drink.set(KaleidoscopeTavern.BREW_LEVEL, state.getValue(BREW_LEVEL));
        return List.of(drink);
    }
}
