// Stand-in for Minecraft's OwnableEntity: an entity with an owner (tamed pets).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.EntityGetter;
import org.jetbrains.annotations.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    EntityGetter level();

    @Nullable
    default LivingEntity getOwner() {
        UUID uuid = getOwnerUUID();
        return uuid == null ? null : level().getPlayerByUUID(uuid);
    }
}
