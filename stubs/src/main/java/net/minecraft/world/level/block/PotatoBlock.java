// Stand-in for Minecraft's PotatoBlock: the potato crop, planted and harvested as potatoes.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PotatoBlock extends CropBlock {
    public PotatoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return Items.POTATO;
    }

    @Override
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        // Ripe gives exactly two; Minecraft rolls more and sometimes adds a poisonous potato.
        return List.of(new ItemStack(Items.POTATO, isMaxAge(state) ? 2 : 1));
    }
}
