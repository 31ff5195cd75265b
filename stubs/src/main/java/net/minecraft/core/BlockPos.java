// Stand-in for Minecraft's BlockPos: an immutable block position, long packing, area iteration, MutableBlockPos.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int PACKED_XZ_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_XZ_MASK = (1L << PACKED_XZ_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_XZ_LENGTH;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static long asLong(int x, int y, int z) {
        return ((x & PACKED_XZ_MASK) << X_OFFSET) | (y & PACKED_Y_MASK) | ((z & PACKED_XZ_MASK) << Z_OFFSET);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Position p) {
        return containing(p.x(), p.y(), p.z());
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    @Override
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    @Override
    public BlockPos above() {
        return relative(Direction.UP);
    }

    @Override
    public BlockPos above(int n) {
        return relative(Direction.UP, n);
    }

    @Override
    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    @Override
    public BlockPos below(int n) {
        return relative(Direction.DOWN, n);
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(getX() + direction.getStepX(), getY() + direction.getStepY(), getZ() + direction.getStepZ());
    }

    @Override
    public BlockPos relative(Direction direction, int n) {
        return n == 0 ? this : new BlockPos(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n, getZ() + direction.getStepZ() * n);
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos.MutableBlockPos mutable() {
        return new BlockPos.MutableBlockPos(getX(), getY(), getZ());
    }

    // Every position in the box spanned by the two corners; the iterator reuses one MutableBlockPos.
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        long total = (long) sizeX * sizeY * sizeZ;
        return () -> new Iterator<>() {
            private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) {
                    throw new NoSuchElementException();
                }
                int i = (int) (index % sizeX);
                int rest = (int) (index / sizeX);
                int j = rest % sizeY;
                int k = rest / sizeY;
                index++;
                return cursor.set(minX + i, minY + j, minZ + k);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return super.offset(dx, dy, dz).immutable();
        }

        @Override
        public BlockPos relative(Direction direction, int n) {
            return super.relative(direction, n).immutable();
        }

        public BlockPos.MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public BlockPos.MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public BlockPos.MutableBlockPos set(Vec3i v) {
            return set(v.getX(), v.getY(), v.getZ());
        }

        public BlockPos.MutableBlockPos setWithOffset(Vec3i v, Direction direction) {
            return set(v.getX() + direction.getStepX(), v.getY() + direction.getStepY(), v.getZ() + direction.getStepZ());
        }

        public BlockPos.MutableBlockPos move(Direction direction) {
            return move(direction, 1);
        }

        public BlockPos.MutableBlockPos move(Direction direction, int n) {
            return set(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n, getZ() + direction.getStepZ() * n);
        }

        @Override
        public BlockPos.MutableBlockPos setX(int x) {
            super.setX(x);
            return this;
        }

        @Override
        public BlockPos.MutableBlockPos setY(int y) {
            super.setY(y);
            return this;
        }

        @Override
        public BlockPos.MutableBlockPos setZ(int z) {
            super.setZ(z);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(this);
        }
    }
}
