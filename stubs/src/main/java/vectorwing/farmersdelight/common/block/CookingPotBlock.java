// Stand-in for Farmer's Delight's CookingPotBlock: the pot's block, carrying its block entity and ticker.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

public class CookingPotBlock extends Block implements EntityBlock {
    public CookingPotBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CookingPotBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client worlds get no ticker in this stub, unlike Farmer's Delight, whose pot also runs a
        // client-side animation tick.
        return level.isClientSide() || type != FarmersDelight.COOKING_POT_ENTITY ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<CookingPotBlockEntity>) CookingPotBlockEntity::cookingTick;
    }
}
