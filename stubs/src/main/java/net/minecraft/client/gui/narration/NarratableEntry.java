// Stand-in for Minecraft's NarratableEntry: marks a widget the narrator can read (no narration here).
package net.minecraft.client.gui.narration;

/**
 * Empty, unlike Minecraft's, which declares narration methods.
 */
public interface NarratableEntry {
}
