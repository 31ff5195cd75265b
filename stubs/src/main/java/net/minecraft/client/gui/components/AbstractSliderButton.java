// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set from the mouse position along the widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Empty, so the slider is never drawn, unlike Minecraft's, which draws its track and handle.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    /** The handle is 8 px wide, so the value runs over the width minus 8, starting 4 px in. */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Mth.clamp(newValue, 0.0, 1.0);
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }
}
