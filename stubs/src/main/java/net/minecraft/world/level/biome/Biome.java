// Stand-in for Minecraft's Biome: a biome value, known by its key in the worldgen/biome registry.
package net.minecraft.world.level.biome;

/**
 * Empty here, while Minecraft's Biome carries climate, effects and spawn settings.
 */
public final class Biome {
}
