// Stand-in for Minecraft's BlockGetter: read access to blocks, fluids and block entities, and ray clipping.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    // Height of the floor a body would stand on in this cell (the shape top, or a tall block below reaching up).
    default double getBlockFloorHeight(BlockPos pos) {
        double top = maxY(getBlockState(pos).getCollisionShape(this, pos).toAabbs());
        if (!Double.isNaN(top)) {
            return top;
        }
        BlockPos below = pos.below();
        double belowTop = maxY(getBlockState(below).getCollisionShape(this, below).toAabbs());
        return !Double.isNaN(belowTop) && belowTop >= 1.0 ? belowTop - 1.0 : Double.NEGATIVE_INFINITY;
    }

    private static double maxY(java.util.List<AABB> boxes) {
        double max = Double.NaN;
        for (AABB box : boxes) {
            if (Double.isNaN(max) || box.maxY > max) {
                max = box.maxY;
            }
        }
        return max;
    }

    // Walks the cells along the segment in order and returns the first block (or picked fluid) face it enters.
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = dx == 0 ? Double.MAX_VALUE : tDeltaX * (dx > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = dy == 0 ? Double.MAX_VALUE : tDeltaY * (dy > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = dz == 0 ? Double.MAX_VALUE : tDeltaZ * (dz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk gives up after 4096 cells and then reports a miss; Minecraft's traversal has no
        // such cap.
        for (int guard = 0; guard < 4096; guard++) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipCell(this, context, cursor.immutable(), from, dx, dy, dz);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1) {
                    break;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1) {
                    break;
                }
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) {
                    break;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.containing(to.x, to.y, to.z));
    }

    @Nullable
    private static BlockHitResult clipCell(BlockGetter level, ClipContext context, BlockPos pos, Vec3 from,
                                           double dx, double dy, double dz) {
        BlockState state = level.getBlockState(pos);
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        java.util.List<AABB> boxes = new java.util.ArrayList<>(context.getBlockShape(state, level, pos).toAabbs());
        FluidState fluid = level.getFluidState(pos);
        if (context.canPickFluid(fluid)) {
            // Fluid height is always amount / 9 here; Minecraft makes the fluid shape a full block
            // when the same fluid lies above.
            boxes.add(new AABB(0, 0, 0, 1, fluid.getAmount() / 9.0, 1));
        }
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from.x, from.y, from.z)) {
                // A ray starting inside a box hits exactly at its origin here; Minecraft places
                // that hit a small step along the ray.
                return new BlockHitResult(from, nearest(-dx, -dy, -dz), pos, true);
            }
            double tEnter = 0;
            double tExit = 1;
            Direction face = null;
            double[][] slabs = {
                {from.x, dx, box.minX, box.maxX},
                {from.y, dy, box.minY, box.maxY},
                {from.z, dz, box.minZ, box.maxZ}};
            Direction[][] faces = {
                {Direction.WEST, Direction.EAST},
                {Direction.DOWN, Direction.UP},
                {Direction.NORTH, Direction.SOUTH}};
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                double o = slabs[axis][0];
                double d = slabs[axis][1];
                double min = slabs[axis][2];
                double max = slabs[axis][3];
                if (d == 0) {
                    missed = o < min || o > max;
                    continue;
                }
                double t1 = (min - o) / d;
                double t2 = (max - o) / d;
                Direction near = d > 0 ? faces[axis][0] : faces[axis][1];
                double tNear = Math.min(t1, t2);
                double tFar = Math.max(t1, t2);
                if (tNear > tEnter) {
                    tEnter = tNear;
                    face = near;
                }
                tExit = Math.min(tExit, tFar);
                missed = tEnter > tExit;
            }
            if (!missed && face != null && tEnter < best) {
                best = tEnter;
                bestFace = face;
            }
        }
        if (bestFace == null) {
            return null;
        }
        return new BlockHitResult(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best), bestFace, pos, false);
    }

    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : Direction.values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }
}
