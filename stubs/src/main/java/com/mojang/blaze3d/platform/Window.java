// Stand-in for Mojang's Window: a window handle and its size (no native window is opened).
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int width;
    private final int height;

    public Window(long window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return window;
    }

    /** The largest GUI scale that still leaves at least 320x240 scaled pixels, as the "auto" setting picks. */
    private int guiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    /**
     * Always the auto scale here; the real window uses the scale set from the options.
     */
    public int getGuiScaledWidth() {
        return width / guiScale();
    }

    public int getGuiScaledHeight() {
        return height / guiScale();
    }
}
