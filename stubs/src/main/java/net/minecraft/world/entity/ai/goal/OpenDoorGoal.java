// Stand-in for Minecraft's OpenDoorGoal: opens a wooden door on the mob's path when it bumps into it, optionally closing it after.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Extends Goal directly, while the game's OpenDoorGoal extends DoorInteractGoal, which holds the
 * door search, passing check and setOpen there, so an instanceof DoorInteractGoal check fails for
 * this class.
 */
public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos = BlockPos.ZERO;
    private boolean passed;
    private float doorOpenDirX;
    private float doorOpenDirZ;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
        if (!GoalUtils.hasGroundPathNavigation(mob)) {
            // The game's message names DoorInteractGoal instead.
            throw new IllegalArgumentException("Unsupported mob type for OpenDoorGoal");
        }
    }

    private boolean isWoodenDoor(BlockPos pos) {
        BlockState state = this.mob.level().getBlockState(pos);
        return state.getBlock() instanceof DoorBlock && DoorBlock.isWoodenDoor(state);
    }

    @Override
    public boolean canUse() {
        if (!this.mob.horizontalCollision) return false;
        GroundPathNavigation nav = (GroundPathNavigation) this.mob.getNavigation();
        Path path = nav.getPath();
        if (path == null || path.isDone() || !nav.canOpenDoors()) return false;
        // Look at the nodes just ahead of the mob for a wooden door within reach.
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
            Node node = path.getNode(i);
            BlockPos pos = new BlockPos(node.x, node.y + 1, node.z);
            if (this.mob.distanceToSqr(pos.getX(), this.mob.getY(), pos.getZ()) > 2.25) continue;
            if (this.isWoodenDoor(pos)) {
                this.doorPos = pos;
                return true;
            }
        }
        BlockPos above = this.mob.blockPosition().above();
        if (this.isWoodenDoor(above)) {
            this.doorPos = above;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return this.closeDoor && this.forgetTime > 0 && !this.passed;
    }

    @Override
    public void start() {
        this.passed = false;
        this.doorOpenDirX = (float) (this.doorPos.getX() + 0.5 - this.mob.getX());
        this.doorOpenDirZ = (float) (this.doorPos.getZ() + 0.5 - this.mob.getZ());
        this.forgetTime = 20;
        this.setOpen(true);
    }

    @Override
    public void stop() {
        this.setOpen(false);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        --this.forgetTime;
        float dx = (float) (this.doorPos.getX() + 0.5 - this.mob.getX());
        float dz = (float) (this.doorPos.getZ() + 0.5 - this.mob.getZ());
        // Walked past the door: the direction to it has turned around.
        if (this.doorOpenDirX * dx + this.doorOpenDirZ * dz < 0.0F) this.passed = true;
    }

    private void setOpen(boolean open) {
        BlockState state = this.mob.level().getBlockState(this.doorPos);
        if (state.getBlock() instanceof DoorBlock door) {
            door.setOpen(this.mob, this.mob.level(), state, this.doorPos, open);
        }
    }
}
