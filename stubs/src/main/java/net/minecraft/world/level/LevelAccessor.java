// Stand-in for Minecraft's LevelAccessor: a level as seen by block code and events.
package net.minecraft.world.level;

/**
 * No members here, unlike Minecraft's, which adds block updates and tick scheduling.
 */
public interface LevelAccessor extends LevelReader, EntityGetter {
}
