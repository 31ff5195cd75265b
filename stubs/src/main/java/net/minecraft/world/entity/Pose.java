// Stand-in for Minecraft's Pose: the body pose of an entity.
package net.minecraft.world.entity;

/**
 * Only three of Minecraft's poses.
 */
public enum Pose {
    STANDING,
    SLEEPING,
    CROUCHING
}
