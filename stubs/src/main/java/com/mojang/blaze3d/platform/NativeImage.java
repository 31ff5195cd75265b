// Stand-in for Mojang's NativeImage: an in-memory pixel grid (ABGR ints) read from PNG with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored: the pixels always start zeroed here, while the real image leaves
     * malloc'd memory uncleared when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage source = ImageIO.read(stream);
        if (source == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                // ARGB -> ABGR: swap the red and blue bytes
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                setPixelRGBA(x + dx, y + dy, abgr);
            }
        }
    }

    /** Copies a rectangle to the place offset by (xOffset, yOffset), optionally mirrored. */
    public void copyRect(int xFrom, int yFrom, int xOffset, int yOffset, int width, int height,
                         boolean mirrorX, boolean mirrorY) {
        int[] copy = new int[width * height];
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                copy[dy * width + dx] = getPixelRGBA(xFrom + dx, yFrom + dy);
            }
        }
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                int tx = mirrorX ? width - 1 - dx : dx;
                int ty = mirrorY ? height - 1 - dy : dy;
                setPixelRGBA(xFrom + xOffset + tx, yFrom + yOffset + ty, copy[dy * width + dx]);
            }
        }
    }

    /**
     * Frees nothing and the pixels stay usable, unlike the real image, which releases its native
     * memory and refuses later access.
     */
    @Override
    public void close() {
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }
}
