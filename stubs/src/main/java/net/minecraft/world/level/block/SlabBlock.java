// Stand-in for Minecraft's SlabBlock: a half-height block in the lower or upper half (or both), maybe waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, nothing here turns a slab DOUBLE when a second slab is placed into it; TYPE
 * changes only when set directly.
 */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape BOTTOM_AABB = Block.box(0, 0, 0, 16, 8, 16);
    private static final VoxelShape TOP_AABB = Block.box(0, 8, 0, 16, 16, 16);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TYPE, SlabType.BOTTOM).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TYPE, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (state.getValue(TYPE)) {
            case TOP -> TOP_AABB;
            case BOTTOM -> BOTTOM_AABB;
            case DOUBLE -> net.minecraft.world.phys.shapes.Shapes.block();
        };
    }
}
