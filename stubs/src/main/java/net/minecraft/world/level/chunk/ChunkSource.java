// Stand-in for Minecraft's ChunkSource: hands out a level's chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    @Nullable
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public abstract BlockGetter getLevel();
}
