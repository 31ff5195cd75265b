// Stand-in for Minecraft's LeavesBlock: tree leaves; breaking them yields nothing here (no saplings or sticks).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No DISTANCE or PERSISTENT state here, so leaves never decay.
 */
public class LeavesBlock extends Block {
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected List<ItemStack> getLoot(BlockState state, ItemStack tool) {
        return List.of();
    }
}
