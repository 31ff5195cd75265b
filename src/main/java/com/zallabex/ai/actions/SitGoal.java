package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.AimSnapshot;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.SwingSeatCompat;
import com.zallabex.entity.SeatEntity;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Walks to a spot near the target (or to the block the target aims at) and
 * sits down — on a swing seat (via {@link SwingSeatCompat}), or on furniture
 * or the ground (via a {@link SeatEntity}). Only the action it was started
 * for keeps it running. While seated on a swing, the companion now and then
 * glances over at the target.
 */
public class SitGoal extends AbstractActionGoal {

    /**
     * 600 seconds at 20 ticks per second, so 12000 ticks (ten minutes).
     */
    public static final int SIT_TIMEOUT_TICKS = 600 * 20;

    /**
     * Squared so it can be compared against distanceToSqr directly: arrival means within 1.5
     * blocks (2.25 squared) of the spot's centre.
     */
    private static final double ARRIVE_DIST_SQ = 1.5 * 1.5;
    private static final int WALK_TIMEOUT_TICKS = 10 * 20;
    /** Walk timeout when the spot comes from the target's aim. */
    private static final int AIM_WALK_TIMEOUT_TICKS = 15 * 20;
    /** Sitting ends once the target is farther away than this. */
    private static final double STAND_UP_DIST_SQ = 8.0 * 8.0;
    /** How far from the target to look for a ground spot. */
    private static final double SPOT_OFFSET = 2.5;
    /** Hip height above the floor in the riding pose, scaled with the mob. */
    private static final double SEATED_HIP_HEIGHT = 0.625;
    /** Small gap kept between the seated mob and the surface. */
    private static final double SEAT_CLEARANCE = 0.03;
    /** Highest seat surface (block-local y) accepted for furniture. */
    private static final double MAX_SITTABLE_HEIGHT = 1.2;
    /** Lowest seat surface (block-local y) accepted for furniture. */
    private static final double MIN_FURNITURE_HEIGHT = 0.2;
    /** Sample grid used when the block's centre column has no collision. */
    private static final double[] SEAT_SAMPLE_COORDS = {0.125, 0.375, 0.625, 0.875};
    /** Offset from the centre, towards and away from the facing, where the back height is sampled. */
    private static final double BACK_SAMPLE_REACH = 0.35;

    // --- Swing seat ---
    private static final int SWING_STEP_TICKS = 40;      // wait before re-placing onto the seat
    /**
     * The mob is re-placed at tick 40 and the mount is given up on tick 61, once the wait passes
     * 40 + 20.
     */
    private static final int SWING_NUDGE_TICKS = 20;     // extra wait after that before giving up

    private enum Phase { WALKING, SITTING, SWING_WAITING }

    @Nullable private BlockPos spotPos;
    @Nullable private SeatEntity seat;
    private Phase phase;
    private int walkTicks;
    /** True when the spot comes from the target's aim rather than the ground near the target. */
    private boolean aimMode;
    /**
     * Start stamp of the action this instance was started for; once another
     * action is pending, the sit ends.
     */
    private long actionStartedAt;

    /** Block to sit on (furniture mode) — null otherwise. */
    @Nullable private BlockPos furnitureBlock;
    /** World y of the furniture's seat surface. */
    private double furnitureSurfaceY;
    /** Yaw to sit with on the furniture. */
    private float furnitureYaw;

    // --- Swing seat state ---
    /** Swing seat block the companion mounts — null otherwise. */
    @Nullable private BlockPos swingBlock;
    /** Ticks in SWING_WAITING (nudge/timeout markers). */
    private int swingWaitTicks;
    /** Body yaw while seated on the swing; the head returns to it between glances. */
    private float swingYaw;

    // --- Glances while seated on a swing ---
    /** Pause between glances (ticks). */
    private static final int GLANCE_GAP_MIN_TICKS = 5 * 20;
    /**
     * The gap between glances is 100 to 259 ticks, because nextInt(160) yields 0 to 159.
     */
    private static final int GLANCE_GAP_VAR_TICKS = 8 * 20;
    /** How long a glance lingers (ticks). */
    private static final int GLANCE_HOLD_MIN_TICKS = 2 * 20 + 10;
    /**
     * A glance holds for 50 to 79 ticks, because nextInt(30) yields 0 to 29.
     */
    private static final int GLANCE_HOLD_VAR_TICKS = 1 * 20 + 10;
    /** Widest look to either side of the seat direction. */
    private static final float GLANCE_MAX_HEAD_YAW = 70.0f;
    /**
     * Degrees per tick the head turns back toward the seat direction; a full 70° glance takes 9
     * ticks to undo.
     */
    private static final float GLANCE_RETURN_STEP = 8.0f;

    /**
     * Tells whether glanceTicks is counting down a glance hold or a pause.
     */
    private boolean glancing;
    private int glanceTicks;

    public SitGoal(WhispersEntity mob) {
        // Claims movement, jumping and looking, so goals that need those flags are kept from
        // running while this one is active.
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.SIT;
    }

    @Override
    public boolean canUse() {
        boolean result = super.canUse();
        PendingAction action = mob.getPendingAction();
        // Logs only while a SIT action is pending, and only every 40 ticks (two seconds), to keep
        // the log readable.
        if (action != null && action.verb() == ActionVerb.SIT
                && mob.tickCount % 40 == 0) {
            ZallaBex.LOGGER.info("[Sit][debug] canUse={} target={} spot={} swing={} snapshot={}",
                    result,
                    target != null ? target.getName().getString() : "null",
                    spotPos, swingBlock,
                    target != null ? AimSnapshot.get(target, mob.level().getGameTime()) : null);
        }
        return result;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction action = mob.getPendingAction();
        // Only the parameter "aim" switches to the aimed-block search; any other parameter, or
        // none, means a ground spot near the target.
        aimMode = action != null && "aim".equals(action.param());
        // Cleared before resolving because the resolvers set these fields only on success. A stale
        // value would make start() and tick() pick the wrong mode.
        furnitureBlock = null;
        swingBlock = null;
        spotPos = aimMode ? resolveAimSpot() : findGroundSpot();
        return spotPos != null;
    }

    @Override
    protected boolean canContinueAction() {
        PendingAction action = mob.getPendingAction();
        // A newer action has a different start stamp. A null pending action does not end the sit
        // here.
        if (action != null && action.startedAt() != actionStartedAt) {
            return false; // a different action now owns the companion
        }
        // Only the seated phase is checked here. The walking and swing-waiting phases end through
        // their own timeouts in tick().
        if (phase == Phase.SITTING) {
            // Dismounted: the sit is over.
            if (!mob.isPassenger()) {
                return false;
            }
            // Target moved too far away.
            if (target != null
                    && mob.distanceToSqr(target) > STAND_UP_DIST_SQ) {
                return false;
            }
            // Furniture block removed.
            if (furnitureBlock != null) {
                VoxelShape shape = mob.level().getBlockState(furnitureBlock)
                        .getCollisionShape(mob.level(), furnitureBlock);
                if (shape.isEmpty()) {
                    return false;
                }
            }
            // Swing seat no longer there.
            if (swingBlock != null && !SwingSeatCompat.isSwingSeat(mob.level().getBlockState(swingBlock))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        PendingAction action = mob.getPendingAction();
        // This stamp is what canContinueAction() and stop() compare against. It is 0 when nothing
        // was pending.
        actionStartedAt = action != null ? action.startedAt() : 0L;
        phase = Phase.WALKING;
        walkTicks = 0;
        // Aims at the block centre at floor level. The arrival check in tick() measures against
        // the same point.
        mob.getNavigation().moveTo(spotPos.getX() + 0.5, spotPos.getY(), spotPos.getZ() + 0.5, 1.0);
        String mode = swingBlock != null ? "swing"
                : furnitureBlock != null ? "furniture" : "ground";
        BlockPos targetBlock = swingBlock != null ? swingBlock : furnitureBlock;
        ZallaBex.LOGGER.info("[Sit] walking to {} spot at {}{}",
                aimMode ? "aimed" : "ground", spotPos,
                targetBlock != null ? " -> " + mode + " " + targetBlock : "");
    }

    @Override
    public void tick() {
        if (phase == Phase.SWING_WAITING) {
            tickSwingWait();
            return;
        }
        if (phase == Phase.SITTING) {
            tickSeated();
            return;
        }
        if (phase != Phase.WALKING) {
            return;
        }
        // Aimed spots get 300 ticks instead of 200, since they can lie farther from the companion
        // than the ground spot next to the target.
        int timeout = aimMode ? AIM_WALK_TIMEOUT_TICKS : WALK_TIMEOUT_TICKS;
        if (++walkTicks > timeout) {
            ZallaBex.LOGGER.info("[Sit] could not reach spot, giving up");
            // Gives up by clearing the pending action rather than calling stop() directly.
            mob.setPendingAction(null);
            return;
        }
        double distSq = mob.distanceToSqr(spotPos.getX() + 0.5, spotPos.getY(), spotPos.getZ() + 0.5);
        if (distSq < ARRIVE_DIST_SQ) {
            if (swingBlock != null) {
                startSwingMount();
            } else {
                sitDown();
            }
        } else if (mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(spotPos.getX() + 0.5, spotPos.getY(), spotPos.getZ() + 0.5, 1.0);
        }
    }

    @Override
    public void stop() {
        PendingAction current = mob.getPendingAction();
        // Clears the pending action only while it is still the one this goal started for. A
        // different action queued in the meantime survives.
        if (current != null && current.verb() == expectedVerb()
                && current.startedAt() == actionStartedAt) {
            mob.setPendingAction(null);
        }
        mob.getNavigation().stop();
        onStop();
        target = null;
    }

    @Override
    protected void onStop() {
        // Only a swing or this goal's own seat entity is left. Any other vehicle the mob rides is
        // kept.
        if (swingBlock != null && mob.isPassenger()) {
            mob.stopRiding();
        } else if (mob.getVehicle() instanceof SeatEntity) {
            mob.stopRiding();
        }
        if (seat != null) {
            seat.discard();
            seat = null;
        }
        mob.setIntentionalVehicle(null);
        mob.setExpectingSwingMount(false);
        spotPos = null;
        furnitureBlock = null;
        swingBlock = null;
        phase = null;
    }

    // ------------------------------------------------------------------
    // Seating
    // ------------------------------------------------------------------

    private void sitDown() {
        mob.getNavigation().stop();
        Level level = mob.level();
        // A fresh seat entity is made for every sit. It is discarded if mounting fails, and again
        // in onStop().
        SeatEntity s = new SeatEntity(ZallaBex.SEAT.get(), level);
        double seatX, surfaceY, seatZ;
        float yaw;
        if (furnitureBlock != null) {
            // Centre of the furniture block, at its seat surface.
            seatX = furnitureBlock.getX() + 0.5;
            surfaceY = furnitureSurfaceY;
            seatZ = furnitureBlock.getZ() + 0.5;
            yaw = furnitureYaw;
        } else {
            seatX = spotPos.getX() + 0.5;
            surfaceY = spotPos.getY();
            seatZ = spotPos.getZ() + 0.5;
            yaw = target != null ? yawToward(target.getX(), target.getZ()) : mob.getYRot();
        }
        // The yaw and a first position are set before seatYFor() runs. That method measures the
        // passenger point as an offset from the seat's current y, then the final height is
        // applied.
        s.setYRot(yaw);
        s.setPos(seatX, surfaceY, seatZ);
        double seatY = seatYFor(s, surfaceY);
        s.setPos(seatX, seatY, seatZ);
        level.addFreshEntity(s);
        // Mounting is forced. If it still fails, the seat is removed and the action is dropped, so
        // no orphan seat remains.
        if (mob.startRiding(s, true)) {
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            seat = s;
            phase = Phase.SITTING;
            ZallaBex.LOGGER.info("[Sit] seated {} at [{}, {}, {}] (surface {})",
                    furnitureBlock != null ? "on furniture" : "on ground",
                    String.format("%.2f", seatX), String.format("%.2f", seatY), String.format("%.2f", seatZ),
                    String.format("%.2f", surfaceY));
        } else {
            s.discard();
            ZallaBex.LOGGER.warn("[Sit] startRiding failed at {}",
                    furnitureBlock != null ? furnitureBlock : spotPos);
            mob.setPendingAction(null);
        }
    }

    /**
     * Seat entity y that puts the rider's hips just above the surface, taking
     * the seat's passenger point and the rider's attachment point into account.
     */
    private double seatYFor(SeatEntity s, double surfaceY) {
        // Example for a couch surface 0.5 above the block floor with scale 1: the feet sit at 0.5
        // + 0.03 − 0.625 = −0.095 relative to the block. The seat is then moved so the rider's
        // attachment point lands there.
        double feetY = surfaceY + SEAT_CLEARANCE - SEATED_HIP_HEIGHT * mob.getScale();
        double ridePointAboveSeat = s.getPassengerRidingPosition(mob).y - s.getY();
        return feetY + mob.getVehicleAttachmentPoint(s).y - ridePointAboveSeat;
    }

    private void startSwingMount() {
        mob.getNavigation().stop();
        // Set before stepping onto the seat. It is cleared once mounted, on timeout, and in
        // onStop().
        mob.setExpectingSwingMount(true);
        // Only moves the mob onto the seat block. The mount itself is detected in tickSwingWait()
        // when the mob becomes a passenger.
        mob.setPos(swingBlock.getX() + 0.5, swingBlock.getY(), swingBlock.getZ() + 0.5);
        phase = Phase.SWING_WAITING;
        swingWaitTicks = 0;
        ZallaBex.LOGGER.info("[Sit] stepping onto swing at {}", swingBlock);
    }

    /** Waits for the swing mount, re-places the mob once, and gives up after a while. */
    private void tickSwingWait() {
        swingWaitTicks++;
        if (mob.isPassenger()) {
            mob.setIntentionalVehicle(mob.getVehicle());
            mob.setExpectingSwingMount(false);
            swingYaw = resolveSwingYaw();
            mob.setYRot(swingYaw);
            // The previous-tick yaw is set as well, so the first seated frame does not interpolate
            // from the old facing.
            mob.yRotO = swingYaw;
            mob.setYBodyRot(swingYaw);
            mob.setYHeadRot(swingYaw);
            glancing = false;
            // The first glance comes after the minimum pause of 100 ticks.
            glanceTicks = GLANCE_GAP_MIN_TICKS; // first glance after a pause
            phase = Phase.SITTING;
            ZallaBex.LOGGER.info("[Sit] seated on swing at {}", swingBlock);
            return;
        }
        // Still not mounted: place it on the seat again.
        if (swingWaitTicks == SWING_STEP_TICKS) {
            mob.setPos(swingBlock.getX() + 0.5, swingBlock.getY(), swingBlock.getZ() + 0.5);
        }
        // The phase stays SWING_WAITING after giving up; only the pending action is cleared.
        if (swingWaitTicks > SWING_STEP_TICKS + SWING_NUDGE_TICKS) {
            ZallaBex.LOGGER.info("[Sit] swing mount timed out at {}", swingBlock);
            mob.setExpectingSwingMount(false);
            mob.setPendingAction(null);
        }
    }

    /**
     * Seated: on a swing the body keeps the seat direction and the head now
     * and then glances at the target, drifting back in between; on a seat
     * entity the companion looks at the target.
     */
    private void tickSeated() {
        if (swingBlock != null) {
            // Reapplied every tick so the body keeps the seat direction while only the head turns.
            mob.setYRot(swingYaw);
            mob.setYBodyRot(swingYaw);
            if (glancing && target != null) {
                glanceAtPlayer();
                if (--glanceTicks <= 0) {
                    glancing = false;
                    glanceTicks = GLANCE_GAP_MIN_TICKS
                            + mob.getRandom().nextInt(GLANCE_GAP_VAR_TICKS);
                }
            } else {
                mob.setYHeadRot(Mth.approachDegrees(mob.getYHeadRot(), swingYaw, GLANCE_RETURN_STEP));
                if (--glanceTicks <= 0) {
                    // Without a target no glance starts, and the fixed 100-tick pause restarts.
                    glancing = target != null;
                    glanceTicks = glancing
                            ? GLANCE_HOLD_MIN_TICKS + mob.getRandom().nextInt(GLANCE_HOLD_VAR_TICKS)
                            : GLANCE_GAP_MIN_TICKS;
                }
            }
        } else if (target != null) {
            // Caps head turning at 30 degrees per tick in yaw and in pitch.
            mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }
    }

    /**
     * Glance towards the target at its eye height, with the yaw clamped to
     * {@link #GLANCE_MAX_HEAD_YAW} either side of the seat direction.
     */
    private void glanceAtPlayer() {
        float toPlayer = yawToward(target.getX(), target.getZ());
        // degreesDifference wraps to −180..180. With the seat at 0° and the target at 120°, the
        // glance stops at 70°.
        float delta = Mth.degreesDifference(swingYaw, toPlayer);
        float clampedYaw = swingYaw + Mth.clamp(delta, -GLANCE_MAX_HEAD_YAW, GLANCE_MAX_HEAD_YAW);
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double rad = Math.toRadians(clampedYaw);
        // Builds a point at the target's horizontal distance along the clamped yaw. Minecraft yaw
        // maps to the direction (−sin, cos), with yaw 0 facing +Z.
        mob.getLookControl().setLookAt(
                mob.getX() - Math.sin(rad) * dist, target.getEyeY(), mob.getZ() + Math.cos(rad) * dist);
    }

    /**
     * The target's yaw when it rides a swing too, else the seat block's
     * horizontal facing, else the current yaw.
     */
    private float resolveSwingYaw() {
        if (target != null && SwingSeatCompat.isCasualSwingVehicle(target.getVehicle())) {
            // Matching the target's yaw makes both riders face the same way when sharing a swing.
            return target.getYRot();
        }
        BlockState state = mob.level().getBlockState(swingBlock);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot();
        }
        return mob.getYRot();
    }

    private float yawToward(double x, double z) {
        // Converts the atan2 angle to Minecraft yaw. A point straight along +Z gives 90 − 90 = 0.
        return (float) (Mth.atan2(z - mob.getZ(), x - mob.getX()) * (180.0 / Math.PI)) - 90.0f;
    }

    // ------------------------------------------------------------------
    // Spot finding
    // ------------------------------------------------------------------

    /**
     * Resolves "sit at aim" from the cached {@link AimSnapshot}, falling back
     * to a live trace. Priority: swing seat → furniture block (sit on it) →
     * sittable ground at the aimed block, above it or beside it → the ground
     * near the target.
     */
    @Nullable
    private BlockPos resolveAimSpot() {
        if (target == null) {
            return null;
        }
        Level level = mob.level();
        BlockPos aimBlock = AimSnapshot.get(target, level.getGameTime());
        if (aimBlock == null) {
            // A live trace up to 24 blocks at full partial tick, ignoring fluids. It is used when
            // no aim snapshot is cached for this game time.
            HitResult hit = target.pick(24.0, 1.0f, false);
            if (hit.getType() == HitResult.Type.BLOCK) {
                aimBlock = ((BlockHitResult) hit).getBlockPos();
            }
        }
        if (aimBlock == null) {
            return findGroundSpot();
        }
        BlockPos swingWalkTo = tryResolveSwing(level, aimBlock);
        if (swingWalkTo != null) {
            return swingWalkTo;
        }
        BlockPos walkTo = tryResolveFurniture(level, aimBlock);
        if (walkTo != null) {
            return walkTo;
        }
        // The aimed block itself, if there is room to sit there.
        if (isSittableGround(level, aimBlock)) {
            return aimBlock;
        }
        // Otherwise the block above it, then the horizontal neighbours of
        // that one and of the aimed block.
        BlockPos above = aimBlock.above();
        if (isSittableGround(level, above)) {
            return above;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adj = above.relative(dir);
            if (isSittableGround(level, adj)) {
                return adj;
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adj = aimBlock.relative(dir);
            if (isSittableGround(level, adj)) {
                return adj;
            }
        }
        // Nothing usable around the aimed block — sit near the target instead.
        return findGroundSpot();
    }

    /**
     * Returns the walk-to spot and remembers the free seat block when the aimed
     * block is a swing seat; returns null for anything that isn't a swing seat,
     * and when no free seat with a standable spot is found.
     */
    @Nullable
    private BlockPos tryResolveSwing(Level level, BlockPos blockPos) {
        if (!SwingSeatCompat.isSwingSeat(level.getBlockState(blockPos))) {
            return null;
        }
        // The position is normalized first so occupancy checks and neighbour scans start from the
        // seat position.
        blockPos = SwingSeatCompat.normalizeSeatPos(level, blockPos);
        BlockPos seatPos = findFreeSwingSeat(level, blockPos);
        if (seatPos == null) {
            ZallaBex.LOGGER.info("[Sit] no free swing seat near {}", blockPos);
            return null;
        }
        BlockPos walkTo = findAdjacentStandable(level, seatPos);
        if (walkTo == null) {
            // No standable spot around the seat itself, so the ground beneath a hanging seat is
            // tried.
            walkTo = findGroundBelowSwing(level, seatPos);
        }
        if (walkTo == null) {
            return null;
        }
        swingBlock = seatPos;
        return walkTo;
    }

    /** Ground below a hanging swing seat, searched up to 16 blocks down. */
    @Nullable
    private BlockPos findGroundBelowSwing(Level level, BlockPos swingPos) {
        // Covers y − 1 down to y − 16 inclusive, for the column under the seat and then each
        // neighbour column.
        int maxDrop = 16;
        int minY = swingPos.getY() - maxDrop;
        // Directly under the seat first.
        for (int y = swingPos.getY() - 1; y >= minY; y--) {
            BlockPos p = new BlockPos(swingPos.getX(), y, swingPos.getZ());
            if (isSittableGround(level, p)) return p;
        }
        // Then under each horizontal neighbour.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int y = swingPos.getY() - 1; y >= minY; y--) {
                BlockPos p = new BlockPos(swingPos.getX() + dir.getStepX(),
                        y, swingPos.getZ() + dir.getStepZ());
                if (isSittableGround(level, p)) return p;
            }
        }
        return null;
    }

    /** The aimed seat, or the nearest free seat up to 3 blocks away in a horizontal direction. */
    @Nullable
    private BlockPos findFreeSwingSeat(Level level, BlockPos aimed) {
        if (!SwingSeatCompat.isSeatOccupied(level, aimed)) {
            return aimed;
        }
        // Nearer rings are tried first. Within a ring, the order of the horizontal plane decides.
        for (int r = 1; r <= 3; r++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos p = aimed.relative(dir, r);
                if (SwingSeatCompat.isSwingSeat(level.getBlockState(p))
                        && !SwingSeatCompat.isSeatOccupied(level, p)) {
                    ZallaBex.LOGGER.info("[Sit] aimed seat occupied, using free seat at {}", p);
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Returns the walk-to spot and remembers the furniture block when the aimed
     * block has a seat surface in range and a reachable standing spot;
     * returns null otherwise.
     */
    @Nullable
    private BlockPos tryResolveFurniture(Level level, BlockPos blockPos) {
        BlockState state = level.getBlockState(blockPos);
        VoxelShape shape = state.getCollisionShape(level, blockPos);
        if (shape.isEmpty()) {
            return null; // no collision — nothing to sit on
        }
        // Full cubes are left to the ground search, which treats them as a floor rather than a
        // seat.
        if (Block.isShapeFullBlock(shape)) {
            return null; // full blocks are not furniture
        }
        // A namespace:path identifier, matched by prefix against known models.
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        double seatSurface = modelSeatSurface(blockId);
        if (Double.isNaN(seatSurface)) {
            // No known model: take the seat height from the collision shape.
            seatSurface = seatSurfaceOf(shape);
        }
        // The surface must lie between 0.2 and 1.2 block-local. A slab top of 0.5 passes, while
        // surfaces lower or higher are rejected.
        if (Double.isNaN(seatSurface) || seatSurface < MIN_FURNITURE_HEIGHT
                || seatSurface > MAX_SITTABLE_HEIGHT) {
            return null;
        }
        furnitureSurfaceY = blockPos.getY() + seatSurface;
        ZallaBex.LOGGER.info("[Sit] furniture {} seat surface {} (shape top {})",
                blockId, String.format("%.3f", seatSurface), String.format("%.3f", shape.max(Direction.Axis.Y)));
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            if (backOnFacingSide(blockId, shape, facing)) {
                // Sitting with the back behind means facing away from it.
                facing = facing.getOpposite(); // sit facing away from the back
            }
            furnitureYaw = facing.toYRot();
            ZallaBex.LOGGER.info("[Sit] furniture {} faces {}", blockId, facing);
        } else {
            // No facing: face the target, else keep the current yaw.
            furnitureYaw = target != null ? yawToward(target.getX(), target.getZ()) : mob.getYRot();
        }
        BlockPos walkTo = findAdjacentStandable(level, blockPos);
        if (walkTo == null) {
            return null;
        }
        furnitureBlock = blockPos;
        return walkTo;
    }

    /**
     * True when the furniture's back is on its facing side: known sofa models
     * always, otherwise when the shape is higher towards the facing than away
     * from it.
     */
    private static boolean backOnFacingSide(String blockId, VoxelShape shape, Direction facing) {
        if (blockId.startsWith("bakeries:sofa_")) {
            return true;
        }
        // For a north-facing block (z step −1), the samples are (0.5, 0.15) toward the facing and
        // (0.5, 0.85) away from it.
        double toward = columnTop(shape, 0.5 + facing.getStepX() * BACK_SAMPLE_REACH,
                0.5 + facing.getStepZ() * BACK_SAMPLE_REACH);
        double away = columnTop(shape, 0.5 - facing.getStepX() * BACK_SAMPLE_REACH,
                0.5 - facing.getStepZ() * BACK_SAMPLE_REACH);
        // Equal heights count as no back on the facing side. A missing box away from the facing
        // counts as lower.
        return !Double.isNaN(toward) && (Double.isNaN(away) || toward > away);
    }

    /** Known seat surfaces (block-local y) of furniture models; NaN when unknown. */
    private static double modelSeatSurface(String id) {
        if (id.startsWith("bakeries:sofa_")) {
            return 0.4375;
        }
        if (id.startsWith("yuushya:couch_")) {
            return 0.5;
        }
        return Double.NaN;
    }

    /** Highest box top covering the given block-local x/z; NaN when no box covers it. */
    private static double columnTop(VoxelShape shape, double x, double z) {
        double top = Double.NaN;
        for (AABB box : shape.toAabbs()) {
            // Strict bounds mean a sample lying exactly on a box edge does not count as covered.
            if (x > box.minX && x < box.maxX && z > box.minZ && z < box.maxZ
                    && (Double.isNaN(top) || box.maxY > top)) {
                top = box.maxY;
            }
        }
        return top;
    }

    /**
     * Shape top at the block centre; without one, the lowest top over the
     * sample grid. NaN when nothing qualifies.
     */
    private static double seatSurfaceOf(VoxelShape shape) {
        // The lowest top over the grid is taken so armrests or backs do not set the seat height.
        double center = columnTop(shape, 0.5, 0.5);
        if (!Double.isNaN(center)) {
            return center;
        }
        double lowest = Double.NaN;
        for (double x : SEAT_SAMPLE_COORDS) {
            for (double z : SEAT_SAMPLE_COORDS) {
                double top = columnTop(shape, x, z);
                if (!Double.isNaN(top) && (Double.isNaN(lowest) || top < lowest)) {
                    lowest = top;
                }
            }
        }
        return lowest;
    }

    /** Free spot in the ring around the given block nearest to the companion. */
    @Nullable
    private BlockPos findAdjacentStandable(Level level, BlockPos center) {
        // Scans the 8 columns around the block. In each column the first sittable y from +1 down
        // to −1 is kept, then the one nearest the companion horizontally wins. Ties keep the first
        // found.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        double mx = mob.getX();
        double mz = mob.getZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos p = center.offset(dx, dy, dz);
                    if (isSittableGround(level, p)) {
                        double distX = p.getX() + 0.5 - mx;
                        double distZ = p.getZ() + 0.5 - mz;
                        double d = distX * distX + distZ * distZ;
                        if (d < bestDist) {
                            bestDist = d;
                            best = p;
                        }
                        break; // highest standable y of this column
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds a spot SPOT_OFFSET blocks from the target, on the side where the
     * companion currently stands: air above solid ground near the target's y.
     */
    @Nullable
    private BlockPos findGroundSpot() {
        if (target == null) {
            return null;
        }
        Level level = mob.level();
        double dx = mob.getX() - target.getX();
        double dz = mob.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The companion stands on the target, so the +X direction is used instead of dividing by
        // near zero.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
            len = 1.0;
        }
        // Example: target at (0, 64, 0) and companion at (4, 64, 3) give len 5 and an offset of
        // (2.0, 1.5), so the spot column is x 2, z 1.
        int sx = Mth.floor(target.getX() + dx / len * SPOT_OFFSET);
        int sz = Mth.floor(target.getZ() + dz / len * SPOT_OFFSET);
        int sy = target.blockPosition().getY();
        // Tries one block above the target's y down to two below, preferring the higher spot.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos pos = new BlockPos(sx, sy + dy, sz);
            if (isSittableGround(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Needs two blocks free of collision, for the spot and the one above, over a block with a
     * sturdy top face.
     */
    private boolean isSittableGround(Level level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }
}
