/*
 * Stores an axis-aligned block box, corners inclusive, as six ints and answers whether a block
 * lies inside it.
 */
package com.zallabex.building;

/**
 * A built site's box in block coordinates, both corners inclusive. Record equality is what lets
 * the ledger find and remove a site again.
 */
public record SiteBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The box starting at (x, y, z) that spans dx by dy by dz blocks. */
    public static SiteBox ofSize(int x, int y, int z, int dx, int dy, int dz) {
        // Example: ofSize(10, 64, 5, 3, 2, 4) spans x 10 to 12, y 64 to 65 and z 5 to 8; the minus
        // one keeps the max corner inclusive. A size of 0 puts max below min, giving a box that
        // contains nothing.
        return new SiteBox(x, y, z, x + dx - 1, y + dy - 1, z + dz - 1);
    }

    /** Whether the block at (x, y, z) lies inside the site. */
    public boolean guards(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
