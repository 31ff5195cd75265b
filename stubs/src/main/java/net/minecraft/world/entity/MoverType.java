// Stand-in for Minecraft's MoverType: what caused an entity move.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's piston and shulker causes.
 */
public enum MoverType {
    SELF,
    PLAYER
}
