// Stand-in for Minecraft's Options: the key mappings and the text background setting.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT,
            "key.categories.gameplay");
    /** Every mapping the game checks; mods' mappings are appended when they register. */
    public KeyMapping[] keyMappings = {keyUse};
    private boolean backgroundForChatOnly = true;
    private double textBackgroundOpacity = 0.5;

    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
