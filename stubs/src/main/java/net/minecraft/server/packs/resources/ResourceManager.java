// Stand-in for Minecraft's ResourceManager: the loaded resource packs handed to reload listeners.
package net.minecraft.server.packs.resources;

/**
 * Declares none of the real interface's lookup methods.
 */
public interface ResourceManager {
}
