// Stand-in for Minecraft's BeehiveBlockEntity: the bees resting inside a hive.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public class BeehiveBlockEntity extends BlockEntity {
    /**
     * Bees stay as raw compounds from the "bees" list and are written back unchanged; this stub
     * has no tick, so bees never leave as in Minecraft.
     */
    private final List<CompoundTag> stored = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    public boolean isEmpty() {
        return stored.isEmpty();
    }

    public int getOccupantCount() {
        return stored.size();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        stored.clear();
        ListTag bees = tag.getList("bees", Tag.TAG_COMPOUND);
        for (int i = 0; i < bees.size(); i++) {
            stored.add(bees.getCompound(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag bees = new ListTag();
        bees.addAll(stored);
        tag.put("bees", bees);
    }
}
