// Stand-in for Minecraft's MobCategory: spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * Only four categories, without Minecraft's spawn caps or despawn distances.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    WATER_CREATURE,
    MISC
}
