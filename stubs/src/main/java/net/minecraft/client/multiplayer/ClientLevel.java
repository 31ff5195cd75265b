// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension (blocks and entities it was sent).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }
}
