// Stand-in for Minecraft's BlockBehaviour: the per-block settings (Properties) and overridable state behaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    // An entity standing in the block's space this tick.
    protected void entityInside(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    /**
     * Unlike Minecraft, whose base method always returns the empty fluid and leaves waterloggable
     * blocks to override it, this stub gives still water to any state whose WATERLOGGED is true.
     */
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged block holds still water.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.getSource(false);
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    /**
     * Minecraft's base rotate returns the state unchanged and each block overrides it; this stub
     * turns HORIZONTAL_FACING for any block that has it.
     */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(facing));
        }
        return state;
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        float destroyTime;
        float explosionResistance;

        private Properties() {
        }

        public static BlockBehaviour.Properties of() {
            return new BlockBehaviour.Properties();
        }

        public BlockBehaviour.Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public BlockBehaviour.Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties air() {
            this.isAir = true;
            return this;
        }

        public BlockBehaviour.Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties strength(float strength) {
            return strength(strength, strength);
        }

        public BlockBehaviour.Properties instabreak() {
            return strength(0.0F);
        }
    }
}
