// Stand-in for Minecraft's Block: a block type with its state definition, item form, name and drops.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_ALL = 3;
    private static final double EPSILON = 1.0E-7;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Override
    public Item asItem() {
        if (item == null) {
            item = Item.byBlock(this);
        }
        return item;
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    // What breaking this state yields (the stand-in's loot table): the block's item, if it has one.
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        Item drop = asItem();
        return drop == Items.AIR ? List.of() : List.of(new ItemStack(drop));
    }

    /**
     * Ignores level, position and block entity and reads the block's getLoot, unlike Minecraft,
     * which rolls the block's loot table.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return state.getBlock().getLoot(state, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity entity, ItemStack tool) {
        return state.getBlock().getLoot(state, tool);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        dropResources(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        // Omits the spawnAfterBreak call that Minecraft makes after popping the drops.
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack stack : getDrops(state, serverLevel, pos, blockEntity, entity, tool)) {
                popResource(level, pos, stack);
            }
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Ignores the doTileDrops game rule, which Minecraft checks before dropping anything.
        if (level.isClientSide() || stack.isEmpty()) {
            return;
        }
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // Full when the (non-overlapping) boxes fill the whole unit cube.
    public static boolean isShapeFullBlock(VoxelShape shape) {
        // Sums clipped box volumes within a tolerance; Minecraft compares the shape with the full
        // cube exactly, so a shape reaching past the cube is not full there but can be here.
        double volume = 0;
        for (AABB box : shape.toAabbs()) {
            volume += (Math.min(box.maxX, 1) - Math.max(box.minX, 0))
                    * (Math.min(box.maxY, 1) - Math.max(box.minY, 0))
                    * (Math.min(box.maxZ, 1) - Math.max(box.minZ, 0));
        }
        return volume >= 1.0 - EPSILON;
    }

    // Full when the boxes touching that side cover its whole square.
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        // Adds up unclipped face areas, so overlapping boxes or boxes past the cube's edge can
        // reach the total where Minecraft, which tests real coverage of the face, would not.
        double area = 0;
        for (AABB b : shape.toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= EPSILON;
                case UP -> b.maxY >= 1 - EPSILON;
                case NORTH -> b.minZ <= EPSILON;
                case SOUTH -> b.maxZ >= 1 - EPSILON;
                case WEST -> b.minX <= EPSILON;
                case EAST -> b.maxX >= 1 - EPSILON;
            };
            if (touches) {
                area += switch (face) {
                    case DOWN, UP -> (b.maxX - b.minX) * (b.maxZ - b.minZ);
                    case NORTH, SOUTH -> (b.maxX - b.minX) * (b.maxY - b.minY);
                    case WEST, EAST -> (b.maxY - b.minY) * (b.maxZ - b.minZ);
                };
            }
        }
        return area >= 1.0 - EPSILON;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
