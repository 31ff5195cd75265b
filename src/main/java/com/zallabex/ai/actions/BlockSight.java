/*
 * Decides whether a block cell can be seen from an eye point using only an opacity callback, so it
 * never touches the world directly. exposed only asks whether any of the six neighbours is
 * non-opaque. visibleFrom takes each open face that points toward the eye, samples five points
 * just outside it, and walks a grid ray from the eye to each point. The first ray that reaches its
 * end cell without entering an opaque cell makes the block visible. Walks longer than MAX_CELLS
 * steps count as blocked, so distant targets read as hidden.
 */
package com.zallabex.ai.actions;

/** Conservative line-of-sight over block occupancy. */
public final class BlockSight {

    public interface Cells { boolean opaque(int x, int y, int z); }

    private static final int[][] FACES = {
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private static final double[][] SPOTS = {
            {0.0, 0.0}, {0.3, 0.3}, {0.3, -0.3}, {-0.3, 0.3}, {-0.3, -0.3}
    };

    /**
     * Sample points sit 0.02 past the face, so their cell is the open neighbour and not the target
     * block. For the +X face of block x that gives x + 1.02, which lies in cell x + 1.
     */
    private static final double OUTSIDE = 0.02;
    private static final int MAX_CELLS = 64;

    private BlockSight() {}

    public static boolean exposed(Cells cells, int x, int y, int z) {
        for (int[] face : FACES) {
            if (!cells.opaque(x + face[0], y + face[1], z + face[2])) return true;
        }
        return false;
    }

    public static boolean visibleFrom(Cells cells, double eyeX, double eyeY,
                                      double eyeZ, int x, int y, int z) {
        for (int[] face : FACES) {
            if (cells.opaque(x + face[0], y + face[1], z + face[2])) continue;
            double cx = x + 0.5 + face[0] * (0.5 + OUTSIDE);
            double cy = y + 0.5 + face[1] * (0.5 + OUTSIDE);
            double cz = z + 0.5 + face[2] * (0.5 + OUTSIDE);
            // Dot product of the eye offset with the face normal; zero or negative means the eye
            // is level with or behind the face plane, so that face cannot be seen.
            if ((eyeX - cx) * face[0] + (eyeY - cy) * face[1]
                    + (eyeZ - cz) * face[2] <= 0.0) continue;

            for (double[] spot : SPOTS) {
                double px = cx;
                double py = cy;
                double pz = cz;
                // Offsets go on the two axes lying in the face plane; ±0.3 keeps every sample
                // inside the face's half-width of 0.5.
                if (face[0] != 0) { py += spot[0]; pz += spot[1]; }
                else if (face[1] != 0) { px += spot[0]; pz += spot[1]; }
                else { px += spot[0]; py += spot[1]; }
                if (clear(cells, eyeX, eyeY, eyeZ, px, py, pz)) return true;
            }
        }
        return false;
    }

    private static boolean clear(Cells cells, double x0, double y0, double z0,
                                 double x1, double y1, double z1) {
        int cx = (int) Math.floor(x0);
        int cy = (int) Math.floor(y0);
        int cz = (int) Math.floor(z0);
        int ex = (int) Math.floor(x1);
        int ey = (int) Math.floor(y1);
        int ez = (int) Math.floor(z1);
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        // Steps are in segment fractions, where t runs from 0 to 1. For example, x0 = 2.25 and dx
        // = 4 give stepX = 0.25 and nextX = (3 − 2.25)·0.25 = 0.1875.
        double stepX = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double stepY = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double stepZ = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = sx == 0 ? Double.MAX_VALUE
                : ((sx > 0 ? cx + 1 - x0 : x0 - cx) * stepX);
        double nextY = sy == 0 ? Double.MAX_VALUE
                : ((sy > 0 ? cy + 1 - y0 : y0 - cy) * stepY);
        double nextZ = sz == 0 ? Double.MAX_VALUE
                : ((sz > 0 ? cz + 1 - z0 : z0 - cz) * stepZ);

        for (int i = 0; i < MAX_CELLS; i++) {
            // The end cell is accepted before its opacity is tested, and the eye's own cell is
            // never tested.
            if (cx == ex && cy == ey && cz == ez) return true;
            // The smallest boundary fraction wins, with ties going to X, then Y. On a corner
            // crossing, each axis advances alone and each intermediate cell is checked.
            if (nextX <= nextY && nextX <= nextZ) {
                cx += sx;
                nextX += stepX;
            } else if (nextY <= nextZ) {
                cy += sy;
                nextY += stepY;
            } else {
                cz += sz;
                nextZ += stepZ;
            }
            if (cells.opaque(cx, cy, cz)) return false;
        }
        return false;
    }
}
