package com.zallabex.building;

/**
 * The packing scheme for {@link PlacedBlocks}: 12 bits of biased Y, then 4 bits of
 * local X and 4 bits of local Z. The bias maps Y range −2048..2047 into 0..4095 via
 * {@code (y + 2048) & 0xFFF}.
 */
public final class PlacedKey {

    private PlacedKey() {}

    private static final int Y_BIAS = 2048;

    public static int pack(int x, int y, int z) {
        // x = 17, y = -64, z = -3 packs to 0x7C01D: biased y 1984 (0x7C0) shifted by 8, then x 1,
        // z 13.
        return ((y + Y_BIAS) & 0xFFF) << 8 | (x & 0xF) << 4 | (z & 0xF);
    }

    public static int localX(int key) {
        return (key >> 4) & 0xF;
    }

    public static int localZ(int key) {
        return key & 0xF;
    }

    public static int y(int key) {
        return ((key >> 8) & 0xFFF) - Y_BIAS;
    }
}
