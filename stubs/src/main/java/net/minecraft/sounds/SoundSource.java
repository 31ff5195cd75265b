// Stand-in for Minecraft's SoundSource: the volume category a sound plays in.
package net.minecraft.sounds;

/**
 * Only three of the vanilla categories.
 */
public enum SoundSource {
    BLOCKS,
    NEUTRAL,
    PLAYERS
}
