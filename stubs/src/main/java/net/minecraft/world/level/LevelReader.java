// Stand-in for Minecraft's LevelReader: a block getter with collision tests.
package net.minecraft.world.level;

/**
 * No members here, unlike Minecraft's, which adds biome and light lookups.
 */
public interface LevelReader extends CollisionGetter {
}
