// Stand-in for NeoForge's EntityTeleportEvent: posted before an entity teleports; cancelling stops it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    /**
     * The targets have no getters or setters in this stub. NeoForge lets listeners read and change
     * them.
     */
    protected double targetX;
    protected double targetY;
    protected double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    // A teleport by the /tp or /teleport command.
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }
}
