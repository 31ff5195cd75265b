// Stand-in for Minecraft's BeetrootBlock: the beetroot crop (ages 0..3).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeetrootBlock extends CropBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public BeetrootBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    @Override
    public int getMaxAge() {
        return 3;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return Items.BEETROOT_SEEDS;
    }

    @Override
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        ItemStack seed = new ItemStack(Items.BEETROOT_SEEDS);
        // Fixed drops, unlike Minecraft's loot table, where a grown beetroot also yields a random
        // number of extra seeds.
        return isMaxAge(state) ? List.of(new ItemStack(Items.BEETROOT), seed) : List.of(seed);
    }
}
