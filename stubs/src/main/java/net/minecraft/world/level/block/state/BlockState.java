// Stand-in for Minecraft's BlockState: one immutable combination of a block's property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (current.equals(value)) {
            return this;
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().stateFor(next);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos);
    }

    public void entityInside(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        owner.entityInside(this, level, pos, entity);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos);
    }

    // Solid when the bounds of its collision shape are large on average or full height, as in vanilla.
    public boolean isSolid() {
        if (isAir()) {
            return false;
        }
        List<AABB> boxes = getCollisionShape(null, BlockPos.ZERO).toAabbs();
        if (boxes.isEmpty()) {
            return false;
        }
        double minX = 1, minY = 1, minZ = 1, maxX = 0, maxY = 0, maxZ = 0;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        double ySize = maxY - minY;
        return (maxX - minX + ySize + maxZ - minZ) / 3.0 >= 0.7291666666666666 || ySize >= 1.0;
    }

    /**
     * In Minecraft this is also false for cobweb and bamboo sapling; here it is isSolid alone.
     */
    public boolean blocksMotion() {
        return isSolid();
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    /**
     * Minecraft tests the occlusion shape here, not the collision shape as this stub does.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude() && Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    /**
     * Minecraft tests the face against the block's support shape; this stub uses the collision
     * shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return Block.isFaceFull(getCollisionShape(level, pos), direction);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(owner)).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
