// Stand-in for Minecraft's EntityDataSerializer: the value kind of a synced entity data slot.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
