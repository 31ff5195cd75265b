package com.zallabex.client;

/**
 * Slim-vs-classic model detection from the pixels of a skin image.
 */
public final class SkinShape {

    /** x, y, width, height (at 64×64 scale) of arm regions a classic skin fills and a slim skin leaves empty. */
    private static final int[][] SLIM_GAPS = {{50, 16, 2, 4}, {54, 20, 2, 12}, {42, 48, 2, 4}, {46, 52, 2, 12}};

    private SkinShape() {}

    /** Pixel access to a skin image. */
    public interface Image {
        int width();

        int height();

        /** ARGB pixel at column {@code x}, row {@code y}. */
        int get(int x, int y);
    }

    /**
     * Whether a square skin whose side is a multiple of 64 uses the slim model: any non-opaque pixel in the
     * gap regions, or gaps filled entirely black or entirely white, read as slim. Other sizes read as classic.
     */
    public static boolean isSlim(Image img) {
        int w = img.width();
        // Only square skins whose side is a multiple of 64 are checked. 64×32 or non-square images
        // read as classic.
        if (w < 64 || w % 64 != 0 || img.height() != w) return false;

        // Scale factor for the gap table. A 128×128 skin gives s = 2, so the gap {50, 16, 2, 4}
        // covers x 100–103 and y 32–39.
        int s = w / 64;
        boolean black = true, white = true;
        for (int[] g : SLIM_GAPS)
            for (int y = g[1] * s; y < (g[1] + g[3]) * s; y++)
                for (int x = g[0] * s; x < (g[0] + g[2]) * s; x++) {
                    int p = img.get(x, y);
                    // Alpha is the top byte, so anything below 255 counts as not opaque.
                    if (p >>> 24 != 255) return true; // transparent gap pixel ⇒ slim
                    black &= p == 0xff000000;
                    white &= p == 0xffffffff;
                }
        // Reached only when every gap pixel is opaque; the result is slim only if all of them are
        // black or all of them are white.
        return black || white;
    }
}
