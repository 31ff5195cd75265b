// Stand-in for Minecraft's ServerChunkCache: the server level's chunks (all loaded) and its data storage.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, DimensionDataStorage dataStorage) {
        this.level = level;
        this.dataStorage = dataStorage;
    }

    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        // Ignores load; the real cache may give null when it is false.
        return level.getChunk(x, z);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
