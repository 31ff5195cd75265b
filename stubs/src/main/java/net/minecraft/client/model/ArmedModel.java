// Stand-in for Minecraft's ArmedModel: marks a model that holds items in its hands.
package net.minecraft.client.model;

/**
 * Empty; Minecraft's declares translateToHand.
 */
public interface ArmedModel {
}
