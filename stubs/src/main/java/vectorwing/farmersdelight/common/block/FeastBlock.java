// Stand-in for Farmer's Delight's FeastBlock: a placed dish with a number of servings, each taken as a serving item.
package vectorwing.farmersdelight.common.block;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FeastBlock extends Block {
    public static final IntegerProperty SERVINGS = IntegerProperty.create("servings", 0, 4);
    public final boolean hasLeftovers;
    private final Supplier<Item> servingItem;

    public FeastBlock(Properties properties, Supplier<Item> servingItem, boolean hasLeftovers) {
        super(properties);
        this.servingItem = servingItem;
        this.hasLeftovers = hasLeftovers;
        registerDefaultState(stateDefinition.any().setValue(SERVINGS, 4));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the servings property is defined here, unlike Farmer's Delight's FeastBlock, which
        // also keeps a horizontal facing.
        builder.add(SERVINGS);
    }

    public IntegerProperty getServingsProperty() {
        return SERVINGS;
    }

    public ItemStack getServingItem(BlockState state) {
        return new ItemStack(servingItem.get());
    }
}
