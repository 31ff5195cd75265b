// Stand-in for Minecraft's JukeboxBlockEntity: the record held in a jukebox (mirrored in HAS_RECORD).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JUKEBOX, pos, state);
    }

    public ItemStack getTheItem() {
        return item;
    }

    /**
     * Only the record and HAS_RECORD change here; Minecraft's jukebox also starts or stops the
     * record's song.
     */
    public void setTheItem(ItemStack stack) {
        this.item = stack;
        if (level != null && getBlockState().hasProperty(JukeboxBlock.HAS_RECORD)) {
            BlockState next = getBlockState().setValue(JukeboxBlock.HAS_RECORD, !stack.isEmpty());
            setBlockState(next);
            level.setBlock(worldPosition, next, 2);
        }
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        item = tag.contains("RecordItem", 10) ? ItemStack.parseOptional(registries, tag.getCompound("RecordItem")) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!item.isEmpty()) {
            tag.put("RecordItem", item.save(registries));
        }
    }
}
