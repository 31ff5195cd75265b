// Stand-in for Minecraft's LevelChunk: a 16x16 column view over its level's blocks, carrying data attachments.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends AttachmentHolder implements BlockGetter {
    private final Level level;
    private final ChunkPos chunkPos;
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.chunkPos = pos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    // Y of the highest block in the column that the type counts (one below the build floor when none).
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This stub scans the level from the top on every call, where Minecraft reads a heightmap
        // stored in the chunk; both give the Y of the top counted block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(chunkPos.getMinBlockX() + (x & 15), 0, chunkPos.getMinBlockZ() + (z & 15));
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            cursor.setY(y);
            if (type.isOpaque().test(level.getBlockState(cursor))) {
                return y;
            }
        }
        return level.getMinBuildHeight() - 1;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

}
