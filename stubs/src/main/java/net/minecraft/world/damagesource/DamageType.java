// Stand-in for Minecraft's DamageType: a kind of damage (message id and hunger cost).
package net.minecraft.world.damagesource;

/**
 * Only msgId and exhaustion; no scaling or effects.
 */
public record DamageType(String msgId, float exhaustion) {
}
