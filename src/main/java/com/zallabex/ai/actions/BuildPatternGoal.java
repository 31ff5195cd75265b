package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.building.PlacedBlocks;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the blueprint beside the mob, facing the target, placing one block every TICKS_PER_BLOCK
 * ticks from the bottom world layer upward.
 */
public class BuildPatternGoal extends AbstractActionGoal {

    /** Ticks between each block placement. */
    private static final int TICKS_PER_BLOCK = 5;

    private String patternName;
    /**
     * Row 0 is the top layer: a row index r is placed at height (rows - 1 - r) above origin. A
     * non-zero cell is an index into blockMap and zero means leave empty.
     */
    private int[][] blueprint;
    private BlockState[] blockMap;

    /** Bottom-left block of the placement area in world space. */
    private BlockPos origin;
    /** Horizontal direction pointing right (left-to-right in the blueprint). */
    private Direction rightDir;

    /**
     * Row-major scan position over bottom-up world cells. It persists across ticks so each tick
     * resumes where the last one stopped.
     */
    private int currentIndex;
    private int blocksPlaced;
    private int totalSolid;
    private int tickCounter;
    private boolean finished;

    /** Maximum number of shift attempts before aborting. */
    private static final int MAX_SHIFT_ATTEMPTS = 5;

    public BuildPatternGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.BUILD_PATTERN;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction pending = mob.getPendingAction();
        String raw = pending != null ? pending.param() : null;
        patternName = PatternBlueprints.resolveName(raw);
        blueprint = PatternBlueprints.getBlueprint(patternName);
        blockMap = PatternBlueprints.getBlockMap(patternName);
        // Nothing to build when no blueprint exists for the resolved name.
        if (blueprint == null) return false;

        Level level = mob.level();
        // Skip if human structures are nearby
        if (HumanMarkerDetector.hasNearbyMarkers(level, mob.blockPosition())) {
            ZallaBex.LOGGER.info("[BuildPattern] skipped \u2014 human structures detected nearby");
            return false;
        }
        return true;
    }

    @Override
    protected boolean canContinueAction() {
        return !finished;
    }

    @Override
    public void start() {
        currentIndex = 0;
        blocksPlaced = 0;
        tickCounter = 0;
        finished = false;

        // Used only for progress logging. Cells that are no longer air at placement time are
        // skipped, so blocksPlaced can end below this.
        totalSolid = countSolidBlocks();

        // origin and rightDir stay unset on failure, so return before they are used. finished ends
        // the goal on the next continue check.
        if (!computePlacement()) {
            finished = true;
            return;
        }

        // rightDir is the counter-clockwise neighbour of the facing, so turning it clockwise logs
        // the facing itself.
        ZallaBex.LOGGER.info("[BuildPattern] start pattern={} facing={} at ({},{},{})",
                patternName, rightDir.getClockWise(), origin.getX(), origin.getY(), origin.getZ());
    }

    /**
     * Computes the {@link #origin} and {@link #rightDir} based on the mob's current
     * position and the target player. If the area is blocked, it is shifted
     * alternately right and left (up to {@link #MAX_SHIFT_ATTEMPTS} attempts).
     *
     * @return {@code true} if a valid placement was found.
     */
    private boolean computePlacement() {
        // --- compute facing direction towards target ---
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        Direction facing;
        // On a tie the X axis wins.
        if (Math.abs(dx) >= Math.abs(dz)) {
            facing = dx > 0 ? Direction.EAST : Direction.WEST;
        } else {
            facing = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        // "Right" is taken as the counter-clockwise neighbour of the facing direction.
        rightDir = facing.getCounterClockWise();

        int cols = blueprint[0].length; // width along rightDir
        int halfCols = cols / 2;
        // For width 5 the shift is 6, so shifted candidates never overlap and always leave a
        // one-block gap.
        int shiftInc = cols + 1; // shift by area width + 1 block gap

        // Base candidate: 2 blocks in front of mob, then centered
        BlockPos base = mob.blockPosition().relative(facing, 2);
        // Centres on base. Width 5 gives columns -2..+2; width 4 gives -2..+1, so an even width
        // leans against rightDir.
        BlockPos candidate = base.relative(rightDir, -halfCols);

        for (int attempt = 0; attempt < MAX_SHIFT_ATTEMPTS; attempt++) {
            // attempt 0 = centered; then shift +1, -1, +2, -2
            int shiftOffset = 0;
            if (attempt == 0) {
                shiftOffset = 0;
            } else {
                // Attempts 1..4 give offsets +shiftInc, -shiftInc, +2*shiftInc, -2*shiftInc.
                int mag = (attempt + 1) / 2;       // 1,1,2,2
                int sign = (attempt % 2 == 1) ? 1 : -1; // odd → right, even → left
                shiftOffset = mag * shiftInc * sign;
            }

            BlockPos candidateShifted = candidate.relative(rightDir, shiftOffset);
            // Only cells the blueprint marks solid must be air. Empty cells may already hold
            // blocks.
            if (isAreaClear(candidateShifted, blueprint.length, cols)) {
                origin = candidateShifted;
                return true;
            }
        }

        ZallaBex.LOGGER.info("[BuildPattern] no clear area found after {} attempts \u2014 aborting", MAX_SHIFT_ATTEMPTS);
        return false;
    }

    /**
     * Checks every cell of a {@code height × width} placement area that the blueprint
     * marks as solid. Returns {@code true} if all of those positions are air.
     */
    private boolean isAreaClear(BlockPos testOrigin, int height, int width) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int bpRow = height - 1 - row;
                if (blueprint[bpRow][col] == 0) continue; // skip non-solid cells
                BlockPos pos = testOrigin.relative(rightDir, col).above(row);
                if (!mob.level().getBlockState(pos).isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void tick() {
        // A missing target pauses building without finishing it.
        if (finished || target == null) return;

        tickCounter++;
        // The first block goes down on the TICKS_PER_BLOCK-th tick after start.
        if (tickCounter < TICKS_PER_BLOCK) return;
        tickCounter = 0;

        int height = blueprint.length;
        int width = blueprint[0].length;
        int totalCells = height * width;

        // skip non-solid cells, find next solid block
        while (currentIndex < totalCells) {
            int bpRow = currentIndex / width;
            int col = currentIndex % width;
            currentIndex++;

            int bpY = height - 1 - bpRow;
            int blockIdx = blueprint[bpY][col];
            if (blockIdx == 0) continue; // non-solid, skip

            // verify position is air
            BlockPos placePos = origin.relative(rightDir, col).above(bpRow);
            // A cell filled since the placement check is skipped and not counted.
            if (!mob.level().getBlockState(placePos).isAir()) continue;

            BlockState placeState = blockMap[blockIdx];
            mob.getLookControl().setLookAt(placePos.getX() + 0.5, placePos.getY() + 0.5, placePos.getZ() + 0.5);
            // Flag 3 notifies neighbours and sends the change to clients.
            mob.level().setBlock(placePos, placeState, 3);
            // Record the block as placed by the mob.
            if (mob.level() instanceof ServerLevel sl)
                PlacedBlocks.mark(sl, placePos);
            blocksPlaced++;
            mob.swing(InteractionHand.MAIN_HAND);

            ZallaBex.LOGGER.info("[BuildPattern] placed block {}/{} at ({},{},{})",
                    blocksPlaced, totalSolid, placePos.getX(), placePos.getY(), placePos.getZ());
            return; // one block per placement event
        }

        // Reached only after every cell has been scanned.
        finished = true;
        ZallaBex.LOGGER.info("[BuildPattern] finished pattern={} ({} blocks placed)", patternName, blocksPlaced);
    }

    /**
     * Counts how many cells in the blueprint are non-zero (solid).
     */
    private int countSolidBlocks() {
        int count = 0;
        for (int[] row : blueprint) {
            for (int idx : row) {
                if (idx != 0) count++;
            }
        }
        return count;
    }
}
