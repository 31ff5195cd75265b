// Stand-in for Minecraft's ClientChunkCache: the client level's chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /**
     * The load flag is ignored and the level is asked for the chunk, unlike Minecraft's cache,
     * which reads its own storage and uses the flag when a chunk is missing.
     */
    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.getChunk(x, z);
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }
}
