// Stand-in for Minecraft's EditBox: a text field that takes input while visible, focused and editable.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds no text and ignores typing; only the focus and editable flags work.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private boolean isEditable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}
