// Stand-in for Minecraft's CarrotBlock: the carrot crop, planted and harvested as carrots.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CarrotBlock extends CropBlock {
    public CarrotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return Items.CARROT;
    }

    @Override
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        // A ripe crop gives exactly two carrots, where Minecraft's loot table rolls a random
        // count.
        return List.of(new ItemStack(Items.CARROT, isMaxAge(state) ? 2 : 1));
    }
}
