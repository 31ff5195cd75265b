// Stand-in for Minecraft's ClipContext: a ray segment and which block shapes and fluids it stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    @Nullable
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL falls back to the collision shape and the entity never affects the shape here;
        // Minecraft uses the visual shape and the entity's collision context.
        return block == ClipContext.Block.OUTLINE ? state.getShape(level, pos) : state.getCollisionShape(level, pos);
    }

    public boolean canPickFluid(FluidState state) {
        return fluid.canPick(state);
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(FluidTags.WATER);
            };
        }
    }
}
