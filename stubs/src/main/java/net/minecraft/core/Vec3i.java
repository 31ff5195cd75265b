// Stand-in for Minecraft's Vec3i: an integer 3D vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i above() {
        return above(1);
    }

    public Vec3i above(int n) {
        return relative(Direction.UP, n);
    }

    public Vec3i below() {
        return below(1);
    }

    public Vec3i below(int n) {
        return relative(Direction.DOWN, n);
    }

    public Vec3i relative(Direction direction, int n) {
        return n == 0 ? this : new Vec3i(x + direction.getStepX() * n, y + direction.getStepY() * n, z + direction.getStepZ() * n);
    }

    public boolean closerThan(Vec3i v, double distance) {
        return distSqr(v) < distance * distance;
    }

    public double distSqr(Vec3i v) {
        return distToLowCornerSqr(v.getX(), v.getY(), v.getZ());
    }

    public double distToCenterSqr(Position p) {
        return distToCenterSqr(p.x(), p.y(), p.z());
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px;
        double dy = y + 0.5 - py;
        double dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ());
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i v) {
        if (y != v.getY()) {
            return y - v.getY();
        }
        return z == v.getZ() ? x - v.getX() : z - v.getZ();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
