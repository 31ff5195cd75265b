// Stand-in for Minecraft's DefaultedRegistry: a registry that answers unknown ids with a default value.
package net.minecraft.core;

/**
 * Minecraft's version also declares getDefaultKey; this one adds nothing to Registry.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
}
