// Stand-in for Minecraft's GuiGraphics: GUI draw calls that draw nothing; text calls return the end x.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    /**
     * Draws nothing here, unlike Minecraft's GuiGraphics, which fills the rectangle with the
     * colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text.getString()) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
