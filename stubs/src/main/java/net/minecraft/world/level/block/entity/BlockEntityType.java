// Stand-in for Minecraft's BlockEntityType: makes the block entity of a kind for its valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE =
            new BlockEntityType<>(CampfireBlockEntity::new, Set.of(Blocks.CAMPFIRE));
    public static final BlockEntityType<JukeboxBlockEntity> JUKEBOX =
            new BlockEntityType<>(JukeboxBlockEntity::new, Set.of(Blocks.JUKEBOX));
    public static final BlockEntityType<ChestBlockEntity> CHEST =
            new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.CHEST));
    /**
     * No valid blocks in this stub; in Minecraft the beehive type covers both bee nests and
     * beehives.
     */
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE =
            new BlockEntityType<>(BeehiveBlockEntity::new, Set.of());

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
