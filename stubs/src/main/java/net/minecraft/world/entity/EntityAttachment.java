// Stand-in for Minecraft's EntityAttachment: named points on an entity (riders, name tag).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's version also has WARDEN_CHEST, omitted here.
 */
public enum EntityAttachment {
    PASSENGER,
    VEHICLE,
    NAME_TAG;

    // Where the point sits when the type defines none: riders and name tag on top, vehicle point at the feet.
    public Vec3 createFallbackPoint(float width, float height) {
        return this == VEHICLE ? Vec3.ZERO : new Vec3(0.0, height, 0.0);
    }
}
