// Stand-in for Kaleidoscope Tavern's TapBlock: the barrel's tap, two blocks out from its front and one up; turned open it fills the empty bottle below from the barrel and closes.
package com.github.ysbbbbbb.kaleidoscopetavern.block;

import com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern;
import com.github.ysbbbbbb.kaleidoscopetavern.blockentity.brew.BarrelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class TapBlock extends Block implements EntityBlock {
    /** How long the tap runs to fill a bottle. */
    public static final int POUR_TICKS = 20;

    public TapBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN);
    }

    // Used empty-handed: the tap is turned open (or shut).
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, !state.getValue(BlockStateProperties.OPEN)));
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Running(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() || type != KaleidoscopeTavern.TAP_ENTITY ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<Running>) TapBlock::pourTick;
    }

    // An open tap runs for a while, then the bottle under it holds one bottle of the barrel's drink, and it shuts.
    private static void pourTick(Level level, BlockPos pos, BlockState state, Running tap) {
        if (!state.getValue(BlockStateProperties.OPEN)) {
            tap.ticks = 0;
            return;
        }
        if (++tap.ticks < POUR_TICKS) return;
        tap.ticks = 0;
        Direction front = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlockPos bottle = pos.below();
        BlockEntity barrel = level.getBlockEntity(bottle.relative(front.getOpposite(), 2));
        if (level.getBlockState(bottle).is(KaleidoscopeTavern.emptyBottle) && barrel instanceof BarrelBlockEntity cask) {
            ItemStack drink = cask.tapOne();
            if (drink.getItem() instanceof BlockItem item && item.getBlock() instanceof DrinkBlock) {
                level.setBlockAndUpdate(bottle, item.getBlock().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, level.getBlockState(bottle).getValue(BlockStateProperties.HORIZONTAL_FACING))
                        .setValue(DrinkBlock.BREW_LEVEL, drink.getOrDefault(KaleidoscopeTavern.BREW_LEVEL, 0)));
            }
        }
        level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, false));
    }

    public static class Running extends BlockEntity {
        private int ticks;

        public Running(BlockPos pos, BlockState state) {
            super(KaleidoscopeTavern.TAP_ENTITY, pos, state);
        }
    }
}
