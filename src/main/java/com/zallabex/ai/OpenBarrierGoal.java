/*
 * Lets a ground-navigating mob pass a closed wooden trapdoor or any fence gate. canUse runs only
 * while she is bumping into something; it scans nearby path nodes, then the block she faces, each
 * with the block above, and trySetTarget stores the first closed barrier in targetPos and
 * hasTarget. start records the direction to the barrier and opens it; tick counts down and marks
 * her passed once that direction flips; stop closes it. setOpen is the only place blocks change,
 * and it gives up if the block is no longer a trapdoor or gate.
 */
package com.zallabex.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Opens a closed fence gate or wooden trapdoor blocking her path, then closes it behind her once she
 * is through or the timer runs out.
 */
public class OpenBarrierGoal extends Goal {

    /** How long she holds the barrier open before closing it again. */
    private static final int CLOSE_DELAY_TICKS = 20;
    /**
     * 2.25, checked against horizontal distance only.
     */
    private static final double REACH_SQ = 1.5 * 1.5;

    private final Mob mob;
    /**
     * Kept after stop, but hasTarget going false keeps setOpen from touching it.
     */
    private BlockPos targetPos = BlockPos.ZERO;
    private boolean hasTarget;
    private boolean passed;
    /**
     * Vector from her to the barrier's centre, taken once at start.
     */
    private float openDirX, openDirZ;
    /**
     * Ticks left before the barrier is closed regardless.
     */
    private int forgetTime;

    public OpenBarrierGoal(Mob mob) {
        this.mob = mob;
        // Rejects any mob without ground path navigation at construction.
        if (!GoalUtils.hasGroundPathNavigation(mob)) {
            throw new IllegalArgumentException("Unsupported mob type for OpenBarrierGoal");
        }
    }

    private static boolean isClosedBarrier(BlockState state) {
        if (state.getBlock() instanceof TrapDoorBlock) {
            // Only wooden trapdoors count; a closed one is a target.
            return state.is(BlockTags.WOODEN_TRAPDOORS) && !state.getValue(BlockStateProperties.OPEN);
        }
        // Any closed fence gate counts, whatever its wood.
        return state.getBlock() instanceof FenceGateBlock && !state.getValue(BlockStateProperties.OPEN);
    }

    @Override
    public boolean canUse() {
        if (!mob.horizontalCollision) return false;
        if (!(mob.getNavigation() instanceof GroundPathNavigation nav)) return false;
        Path path = nav.getPath();
        if (path == null || path.isDone()) return false;

        // Check path nodes up to two past the current one, within reach.
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
            Node n = path.getNode(i);
            BlockPos p = new BlockPos(n.x, n.y, n.z);
            // Uses her own Y, so only horizontal distance to the node matters.
            if (mob.distanceToSqr(p.getX(), mob.getY(), p.getZ()) > REACH_SQ) continue;
            // The block above catches a barrier at head height.
            if (trySetTarget(p) || trySetTarget(p.above())) return true;
        }
        // Fallback: anything directly adjacent she is pressed against.
        BlockPos front = mob.blockPosition().relative(mob.getDirection());
        if (trySetTarget(front) || trySetTarget(front.above())) return true;
        return false;
    }

    private boolean trySetTarget(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        if (!isClosedBarrier(state)) return false;
        targetPos = pos;
        hasTarget = true;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends when the 20 ticks run out or she is past.
        return forgetTime > 0 && !passed;
    }

    @Override
    public void start() {
        passed = false;
        forgetTime = CLOSE_DELAY_TICKS;
        openDirX = (float) (targetPos.getX() + 0.5 - mob.getX());
        openDirZ = (float) (targetPos.getZ() + 0.5 - mob.getZ());
        // canUse has already set targetPos and hasTarget, which setOpen needs.
        setOpen(true);
    }

    @Override
    public void stop() {
        setOpen(false);
        // Cleared after closing so a stale target is never opened again.
        hasTarget = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Counting down every game tick keeps the close delay at 20 real ticks.
        return true;
    }

    @Override
    public void tick() {
        --forgetTime;
        float dx = (float) (targetPos.getX() + 0.5 - mob.getX());
        float dz = (float) (targetPos.getZ() + 0.5 - mob.getZ());
        // Once she has walked past the barrier (dot product goes negative) she no longer needs it open.
        if (openDirX * dx + openDirZ * dz < 0.0f) {
            passed = true;
        }
    }

    private void setOpen(boolean open) {
        if (!hasTarget) return;
        Level level = mob.level();
        BlockState state = level.getBlockState(targetPos);
        boolean isTrapdoor = state.getBlock() instanceof TrapDoorBlock;
        if (!isTrapdoor && !(state.getBlock() instanceof FenceGateBlock)) {
            // The block changed to something else, so the target is dropped.
            hasTarget = false;
            return;
        }
        // Already in the wanted state, so no change, sound or game event.
        if (state.getValue(BlockStateProperties.OPEN) == open) return;
        BlockState newState = state.setValue(BlockStateProperties.OPEN, open);
        SoundEvent sound;
        if (isTrapdoor) {
            // Flag 2 sends the change to clients; the gate below uses 10, which adds flag 8 to
            // force a re-render.
            level.setBlock(targetPos, newState, 2);
            if (newState.hasProperty(BlockStateProperties.WATERLOGGED) && newState.getValue(BlockStateProperties.WATERLOGGED)) {
                // A waterlogged trapdoor schedules a water tick so the water updates around the
                // changed block.
                level.scheduleTick(targetPos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
            sound = open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE;
        } else {
            level.setBlock(targetPos, newState, 10);
            FenceGateBlock gate = (FenceGateBlock) state.getBlock();
            sound = open ? gate.openSound : gate.closeSound;
        }
        // Pitch falls between 0.9 and 1.0.
        level.playSound(null, targetPos, sound, SoundSource.BLOCKS, 1.0f, level.getRandom().nextFloat() * 0.1f + 0.9f);
        // Emits open or close as a game event so vibration listeners react.
        level.gameEvent(mob, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, targetPos);
    }
}
