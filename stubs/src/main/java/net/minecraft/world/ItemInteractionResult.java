// Stand-in for Minecraft's ItemInteractionResult: the outcome of using an item on a block.
package net.minecraft.world;

/**
 * Only two of vanilla's six outcomes.
 */
public enum ItemInteractionResult {
    SUCCESS,
    PASS_TO_DEFAULT_BLOCK_INTERACTION
}
