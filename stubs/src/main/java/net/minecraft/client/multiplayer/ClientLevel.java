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

    // An entity the server told the client about.
    public void addEntity(Entity entity) {
        // Only an object already in the list is skipped; Minecraft's ClientLevel first removes any
        // entity with the same id.
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        entities.removeIf(e -> e.getId() == entityId);
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }
}
