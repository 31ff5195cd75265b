/*
 * Steering math for flying while carrying, free of game types: terrain is read only through the
 * World interface, which CarryTerrain backs with a live level. step turns a position, a target and
 * a speed into one velocity that keeps CLEARANCE above the highest ground sampled ahead, and
 * landing picks a standable cell near a home column.
 */
package com.zallabex.ai.actions;

public final class CarryFlight {

    public static final double CLEARANCE = 2.0;

    public static final double LOOKAHEAD = 6.0;

    private static final double HALF_WIDTH = 0.7;

    private static final double NEAR_MARGIN = 1.0;

    public static final int LANDING_RADIUS = 8;

    public static final int LANDING_RISE = 2;

    private static final int INDOOR_RADIUS = 2;
    private static final double EPS = 1e-6;

    private CarryFlight() {}

    /**
     * Returns {vx, vy, vz}. Within one step of the target horizontally the offset is just capped
     * to speed; otherwise ground over the next speed+1 blocks is checked first, and if the mob is
     * below it plus clearance it only climbs, never moving forward into the rise. Example: speed
     * 0.5, y 64, highest nearby surface 64 gives near 66 and the result {0, 0.5, 0}.
     */
    public static double[] step(World w, double x, double y, double z,
            double tx, double ty, double tz, double speed) {
        double dx = tx - x, dz = tz - z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz <= speed) return capped(dx, ty - y, dz, speed);
        double ux = dx / horiz, uz = dz / horiz;
        double near = groundAhead(w, x, z, ux, uz,
                Math.min(speed + NEAR_MARGIN, horiz)) + CLEARANCE;
        if (y < near - EPS) return new double[] {0, Math.min(speed, near - y), 0};
        double cruise = groundAhead(w, x, z, ux, uz,
                Math.min(LOOKAHEAD, horiz)) + CLEARANCE;
        // Past the near check, height eases toward the cruise level over the next LOOKAHEAD blocks
        // at no more than speed per step, up or down.
        double vy = Math.max(-speed, Math.min(speed, cruise - y));
        return new double[] {ux * speed, vy, uz * speed};
    }

    public static int[] landing(World w, int hx, int hy, int hz) {
        int[] best = null; long bestScore = Long.MAX_VALUE;
        for (int dx = -LANDING_RADIUS; dx <= LANDING_RADIUS; dx++)
            for (int dz = -LANDING_RADIUS; dz <= LANDING_RADIUS; dz++) {
                long d2 = (long) dx * dx + (long) dz * dz;
                if (d2 > (long) LANDING_RADIUS * LANDING_RADIUS) continue;
                int x = hx + dx, z = hz + dz;
                int top = w.surface(x, z);
                // Only the surface cell and the one below it are tried; the first that passes is
                // scored and ends the column.
                for (int y = top; y >= top - 1; y--) {
                    int rise = y - hy;
                    if (Math.abs(rise) > LANDING_RISE || !w.standable(x, y, z)) continue;
                    // Height change counts double, so a cell 3 out with rise 1 scores 9+2=11 and
                    // beats one 2 out with rise 2 at 4+8=12; ties keep the first cell found.
                    long score = d2 + 2L * rise * rise;
                    if (score < bestScore) { bestScore = score; best = new int[] {x, y, z}; }
                    break;
                }
            }
        if (best != null) return best;
        // Fallback: nearest standable cell close to home, preferring the same level first
        for (int dy : new int[] {0, -1, 1}) {
            for (int dx = -INDOOR_RADIUS; dx <= INDOOR_RADIUS; dx++)
                for (int dz = -INDOOR_RADIUS; dz <= INDOOR_RADIUS; dz++) {
                    long d2 = (long) dx * dx + (long) dz * dz;
                    if (d2 < bestScore && w.standable(hx + dx, hy + dy, hz + dz)) {
                        bestScore = d2; best = new int[] {hx + dx, hy + dy, hz + dz};
                    }
                }
            if (best != null) return best;
        }
        return new int[] {hx, hy, hz};
    }

    private static double groundAhead(World w, double x, double z, double ux, double uz, double reach) {
        // (-uz, ux) is perpendicular to the heading; samples at -0.7, 0 and +0.7 sideways, every
        // half block and once at exactly reach, cover a strip about 1.4 blocks wide.
        double px = -uz, pz = ux;
        int top = Integer.MIN_VALUE;
        for (double a = 0; ; a += 0.5) {
            double along = Math.min(a, reach);
            for (int side = -1; side <= 1; side++) {
                double o = side * HALF_WIDTH;
                int sx = (int) Math.floor(x + ux * along + px * o);
                int sz = (int) Math.floor(z + uz * along + pz * o);
                top = Math.max(top, w.surface(sx, sz));
            }
            if (a >= reach) break;
        }
        return top;
    }

    private static double[] capped(double vx, double vy, double vz, double speed) {
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (len <= speed) return new double[] {vx, vy, vz};
        double k = speed / len;
        return new double[] {vx * k, vy * k, vz * k};
    }

    public interface World {
        int surface(int x, int z);
        boolean standable(int x, int y, int z);
    }
}
