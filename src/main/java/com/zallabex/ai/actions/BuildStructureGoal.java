package com.zallabex.ai.actions;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.AimSnapshot;
import com.zallabex.ai.PendingAction;
import com.zallabex.building.BlueprintData;
import com.zallabex.building.BlueprintLibrary;
import com.zallabex.building.BuildConfirmGate;
import com.zallabex.building.BuildUndoSnapshot;
import com.zallabex.building.FootprintSurvey;
import com.zallabex.building.SiteBox;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.packets.BuildConfirmPayload;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionPresence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Executes a companion {@code BUILD} action: resolves a matching blueprint and build site,
 * walks there, surveys the footprint, asks the player to confirm, then places blocks
 * gradually while moving along with the placement.
 */
public class BuildStructureGoal extends AbstractActionGoal {

    private static final int TICKS_PER_BLOCK_NORMAL = 5; // 0.25 seconds per block
    private static final int TICKS_PER_BLOCK_FAST = 1; // 0.05 seconds per block
    private static final int RESUME_SETTLE_TICKS = 60; // 3 seconds settle before placement resumes
    private static final int PARTICLE_INTERVAL = 10; // show footprint particles every 10 ticks
    /**
     * 200 ticks is 10 seconds. After that the survey starts wherever the mob is standing.
     */
    private static final int WALK_TIMEOUT_TICKS = 200;
    private static final double BUILD_MAX_PLAYER_DIST = 48.0;
    private static final int MAX_BLOCKS_PER_TICK = 5;
    /**
     * 24000 ticks at 20 ticks per second is 20 minutes.
     */
    private static final long BUILD_INTENT_DURATION_TICKS = 24000L;
    /** Action timeout (~15 minutes) for a build resumed via {@link #handleReturnFromGather}. */
    static final int BUILD_RESUME_TIMEOUT_TICKS = 18000;

    private BlueprintData blueprint;
    private BlockPos origin;
    private Direction playerFacing;

    /** Rotation index: 0=0°, 1=90° CW, 2=180°, 3=270° CW. */
    private int rotationSteps;

    private Phase phase;
    private int tickCounter;
    private int walkTicks;
    private int currentIndex;
    private int blocksPlaced;
    private int skippedBlocks;

    private boolean survivalMode;
    private boolean resumedFromIntent;

    private long confirmRequestId;
    @Nullable
    private UUID confirmPlayerId;
    private boolean confirmSent;

    @Nullable
    private Direction facingOverride;

    /**
     * This list is parallel to blueprint.entries() by index. tickBuilding reads both with the same
     * currentIndex.
     */
    private List<BlockPos> worldPositions;

    /**
     * Non-destructive footprint survey: walks the whole bounding box once and
     * refuses the build when the host's own planted things sit inside.
     * Null until the walk phase completes.
     */
    @Nullable
    private FootprintSurvey survey;

    private enum Phase {
        WALKING,
        SURVEYING,
        CONFIRMING,
        BUILDING,
        DONE
    }

    public BuildStructureGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.BUILD;
    }

    @Override
    protected double maxPlayerDistance() {
        return BUILD_MAX_PLAYER_DIST;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction action = mob.getPendingAction();
        if (action == null) {
            return false;
        }
        String param = action.param();
        String blueprintId = param;
        facingOverride = null;
        if (param != null) {
            int facingSep = param.indexOf(":facing=");
            if (facingSep >= 0) {
                blueprintId = param.substring(0, facingSep);
                // The offset 8 is the length of ":facing=", so "cottage:facing=north" yields
                // blueprint id "cottage" and facing "north". An unrecognised facing gives a null
                // override, and the facing is then derived from where the player stands.
                facingOverride = parseFacingDirection(param.substring(facingSep + 8));
            }
        }
        blueprint = BlueprintLibrary.resolve(blueprintId);
        if (blueprint == null) {
            ZallaBex.LOGGER.info("[Build] no blueprint matching '{}' — available: {}",
                    blueprintId, BlueprintLibrary.catalogSummary());
            return false;
        }
        return true;
    }

    @Override
    protected boolean canContinueAction() {
        return phase != Phase.DONE;
    }

    @Override
    public void start() {
        phase = Phase.WALKING;
        tickCounter = 0;
        walkTicks = 0;
        currentIndex = 0;
        blocksPlaced = 0;
        skippedBlocks = 0;
        worldPositions = null;
        resumedFromIntent = false;
        confirmRequestId = 0;
        confirmPlayerId = null;
        confirmSent = false;
        survey = null;

        MinecraftServer server = mob.getServer();
        if (server == null) {
            phase = Phase.DONE;
            return;
        }

        CompanionData data = CompanionData.of(mob);

        // A build resumes only when the saved intent is for this same blueprint and has not
        // expired. Its origin, rotation, progress and survival flag then replace a fresh site
        // lookup.
        if (data.hasBuildIntent()
                && blueprint.id().equals(data.getBuildIntentBlueprintId())
                && server.overworld().getGameTime() <= data.getBuildIntentExpiresTick()) {
            origin = data.getBuildIntentOrigin();
            rotationSteps = data.getBuildIntentRotation();
            currentIndex = data.getBuildIntentProgress();
            survivalMode = data.isBuildIntentSurvival();
            resumedFromIntent = true;
            // This inverts the rotationSteps formula in resolveOriginAndRotation. With front 1
            // (WEST) and 3 stored steps, (1 + 3) % 4 = 0 gives SOUTH, the facing the build was
            // first started with.
            playerFacing = indexToFacing((blueprint.frontRotation() + rotationSteps) % 4);
            data.clearBuildIntent();
            ZallaBex.LOGGER.info("[Build] resuming from intent: blueprint='{}' progress={}/{}",
                    blueprint.id(), currentIndex, blueprint.solidCount());
        } else {
            resolveBuildMode(data);
            resolveOriginAndRotation();
            // A stale or expired intent for the same blueprint is dropped, so it cannot later
            // resume on top of this new site.
            if (data.hasBuildIntent()
                    && blueprint.id().equals(data.getBuildIntentBlueprintId())) {
                data.clearBuildIntent();
            }
        }

        if (origin == null) {
            ZallaBex.LOGGER.info("[Build] could not resolve build site — aborting");
            phase = Phase.DONE;
            return;
        }

        worldPositions = computeWorldPositions();

        if (!validateYBounds()) {
            ZallaBex.LOGGER.info("[Build] structure exceeds world height — aborting");
            phase = Phase.DONE;
            return;
        }

        // The audit starts at currentIndex, so only the remaining entries are counted. On a
        // shortage, the intent is saved with the current progress and the goal ends without
        // walking.
        if (survivalMode) {
            Map<Item, Integer> missing = auditMaterials(data);
            if (!missing.isEmpty()) {
                long expiry = server.overworld().getGameTime() + BUILD_INTENT_DURATION_TICKS;
                data.setBuildIntent(blueprint.id(), currentIndex, origin, rotationSteps, true, expiry);
                fireMaterialShortage(server, missing);
                ZallaBex.LOGGER.info("[Build] missing materials for '{}' — {} types short",
                        blueprint.id(), missing.size());
                phase = Phase.DONE;
                return;
            }
        }

        // The target is two blocks from the origin corner toward the facing, not from the anchor.
        BlockPos walkTarget = origin.relative(playerFacing, 2);
        mob.getNavigation().moveTo(walkTarget.getX() + 0.5, walkTarget.getY(),
                walkTarget.getZ() + 0.5, 1.0);
        ZallaBex.LOGGER.info("[Build] start blueprint='{}' at {} facing={} rotation={} mode={}",
                blueprint.id(), origin, playerFacing, rotationSteps,
                survivalMode ? "survival" : "creative");
    }

    /**
     * The survival flag is only ever set from a saved intent in start().
     */
    private void resolveBuildMode(CompanionData data) {
        // New builds always run in creative mode.
        survivalMode = false;
    }

    /**
     * Returns the item required to place this entry, or {@code null} for upper halves
     * of two-block-tall blocks and bed feet, which share a material with their other part.
     */
    @Nullable
    private static Item materialForEntry(BlueprintData.PlaceEntry entry) {
        // Upper halves and bed feet cost nothing, because their item is counted once on the other
        // part. Blocks that have no item also cost nothing.
        BlockState state = entry.state();
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT) {
            return null;
        }
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? null : item;
    }

    private Map<Item, Integer> computeMaterialMap(int startIndex) {
        Map<Item, Integer> required = new LinkedHashMap<>();
        List<BlueprintData.PlaceEntry> entries = blueprint.entries();
        for (int i = startIndex; i < entries.size(); i++) {
            Item mat = materialForEntry(entries.get(i));
            if (mat != null) {
                required.merge(mat, 1, Integer::sum);
            }
        }
        return required;
    }

    private Map<Item, Integer> auditMaterials(CompanionData data) {
        Map<Item, Integer> required = computeMaterialMap(currentIndex);
        CompanionInventory inv = data.getInventory();
        Map<Item, Integer> available = new LinkedHashMap<>();
        // Only slots 5 through 40 count as building stock. deductMaterial scans the same range, so
        // the two must change together, or the audit could pass while deduction fails.
        for (int slot = 5; slot < 41; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                available.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        Map<Item, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<Item, Integer> entry : required.entrySet()) {
            int need = entry.getValue();
            int have = available.getOrDefault(entry.getKey(), 0);
            if (have < need) {
                missing.put(entry.getKey(), need - have);
            }
        }
        return missing;
    }

    private boolean deductMaterial(Item item) {
        MinecraftServer server = mob.getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(mob);
        CompanionInventory inv = data.getInventory();
        for (int slot = 5; slot < 41; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                inv.extractItem(slot, 1, false);
                data.markInventoryDirty();
                return true;
            }
        }
        return false;
    }

    private void fireMaterialShortage(MinecraftServer server, Map<Item, Integer> missing) {
        // The message goes to the target when it is a server player, otherwise to the owner. With
        // neither, nothing is sent.
        ServerPlayer player = target instanceof ServerPlayer sp ? sp : mob.ownerPlayer();
        if (player == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot build ").append(blueprint.displayName()).append(" — missing materials: ");
        boolean first = true;
        for (Map.Entry<Item, Integer> entry : missing.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            String name = BuiltInRegistries.ITEM.getKey(entry.getKey()).getPath().replace('_', ' ');
            sb.append(entry.getValue()).append("x ").append(name);
        }
        sb.append(".");
        WorldEventListener.fireBuildMaterialsShort(mob, player, sb.toString());
    }

    /**
     * Resolves the build anchor (aimed block, or a point ahead of the player), descends it to
     * solid ground, derives the build facing from the player's position relative to that point
     * (unless a facing override was given), and computes the rotation and origin so that the
     * blueprint front opens toward the player.
     *
     * <h3>Rotation</h3>
     * Facing indices are {@code 0=SOUTH, 1=WEST, 2=NORTH, 3=EAST}, so
     * rotationSteps = (facingToIndex(playerFacing) − frontRotation + 4) % 4.
     *
     * <h3>Origin from anchor</h3>
     * The anchor is where the door centre of the front wall should land. The origin is
     * back-computed as {@code origin = anchor − rotate(doorCentreLocal, steps)}, with the Y
     * offset lowered by the blueprint floor level so the floor lands at anchor.getY().
     */
    private void resolveOriginAndRotation() {
        if (target == null) {
            return;
        }

        BlockPos aimBlock = AimSnapshot.get(target, mob.level().getGameTime());
        if (aimBlock == null) {
            Direction look = target.getDirection();
            aimBlock = target.blockPosition().relative(look, 4);
            aimBlock = findGroundSurface(aimBlock);
        }
        if (aimBlock == null) {
            return;
        }

        // Step down through replaceable blocks (grass, snow and the like) to solid ground.
        aimBlock = descendToSolidGround(aimBlock);

        if (facingOverride != null) {
            playerFacing = facingOverride;
        } else {
            // The facing points from the anchor toward the player. A tie goes to the X axis, so
            // dx=+3 and dz=-3 give EAST.
            double dx = target.getX() - (aimBlock.getX() + 0.5);
            double dz = target.getZ() - (aimBlock.getZ() + 0.5);
            if (Math.abs(dx) >= Math.abs(dz)) {
                playerFacing = dx > 0 ? Direction.EAST : Direction.WEST;
            } else {
                playerFacing = dz > 0 ? Direction.SOUTH : Direction.NORTH;
            }
        }

        int targetIdx = facingToIndex(playerFacing);
        int blueprintFront = blueprint.frontRotation();
        // The +4 keeps the left operand non-negative, since Java's % can return a negative result.
        // For example, a player facing SOUTH (0) with a blueprint front of NORTH (2) gives (0 - 2
        // + 4) % 4 = 2 steps.
        rotationSteps = (targetIdx - blueprintFront + 4) % 4;

        // Derive origin from the anchor, the door position and the blueprint floor level.
        origin = computeOriginFromAnchor(aimBlock);
    }

    /** Descend up to 10 blocks from {@code start} to land on the first non-replaceable block. */
    private BlockPos descendToSolidGround(BlockPos start) {
        BlockPos pos = start;
        int guard = 0;
        // At most 10 steps down. If everything is still replaceable, the position after 10 steps
        // is returned anyway.
        while (guard++ < 10 && mob.level().getBlockState(pos).canBeReplaced()) {
            pos = pos.below();
        }
        return pos;
    }

    /**
     * Back-computes {@code origin} such that the middle of the blueprint's front row
     * (local z = 0), where the door is assumed, lands on {@code anchor}.
     */
    private BlockPos computeOriginFromAnchor(BlockPos anchor) {
        int sx = blueprint.size().getX();
        int sz = blueprint.size().getZ();

        // Door centre in blueprint-local XZ, 0-indexed (integer division for odd widths).
        int doorLocalX = sx / 2;
        int doorLocalZ = 0;

        // Worked example: with sx=7 and sz=5, the door sits at local (3, 0). One clockwise step
        // maps it to (5-1-0, 3) = (4, 3), so the origin is the anchor minus (4, floorLevel, 3).
        int[] rotated = rotatePoint(doorLocalX, doorLocalZ, sx, sz, rotationSteps);

        // Y: anchor.Y corresponds to the blueprint floor, so subtract the floor level
        // to find where Y=0 of the full blueprint lands.
        return anchor.offset(-rotated[0], -blueprint.floorLevel(), -rotated[1]);
    }

    /**
     * Rotates a 2-D (x, z) local position within a {@code sizeX × sizeZ} bounding box
     * by {@code steps} at 90° CW increments.
     */
    private static int[] rotatePoint(int x, int z, int sizeX, int sizeZ, int steps) {
        int rx = x, rz = z, bx = sizeX, bz = sizeZ;
        for (int i = 0; i < steps; i++) {
            // Quarter turn clockwise inside the box: (x, z) → (sizeZ - 1 - z, x)
            int tmp = rx;
            // bz is the depth of the box as currently rotated, so it has to be swapped on every
            // step and not taken once from sizeZ. For example, in a 3x2 box, (2, 0) becomes (1, 2)
            // inside the rotated 2x3 box.
            rx = bz - 1 - rz;
            rz = tmp;
            // Rotated box: X dimension becomes what was Z, Z dimension becomes old X
            int tb = bx;
            bx = bz;
            bz = tb;
        }
        return new int[]{rx, rz};
    }

    private List<BlockPos> computeWorldPositions() {
        List<BlueprintData.PlaceEntry> entries = blueprint.entries();
        List<BlockPos> positions = new ArrayList<>(entries.size());
        int sx = blueprint.size().getX();
        int sz = blueprint.size().getZ();
        for (BlueprintData.PlaceEntry e : entries) {
            int[] rotated = rotatePoint(e.relativePos().getX(), e.relativePos().getZ(), sx, sz, rotationSteps);
            // Only X and Z are rotated. Blueprint Y is added as it is.
            positions.add(origin.offset(rotated[0], e.relativePos().getY(), rotated[1]));
        }
        return positions;
    }

    /** Returns the total volume of the bounding box. */
    private int boundingBoxVolume() {
        return blueprint.size().getX()
                * blueprint.size().getY()
                * blueprint.size().getZ();
    }

    /** Returns the world position for a given bounding-box linear index. */
    private BlockPos boundingBoxPosAt(int index) {
        int sx = blueprint.size().getX();
        int sz = blueprint.size().getZ();
        int layer = sx * sz;

        // The linear index runs y-major, then x, then z, in the same order as the loops in
        // computeAllBoundingBoxPositions. For example, sx=3 and sz=4 give a layer of 12, so index
        // 17 becomes y=1, x=1, z=1.
        int y = index / layer;
        int rem = index % layer;
        // rem / sz is the local x and rem % sz is the local z, before rotation.
        int[] rotated = rotatePoint(rem / sz, rem % sz, sx, sz, rotationSteps);
        return origin.offset(rotated[0], y, rotated[1]);
    }

    /** Collects all world positions in the bounding box (for undo snapshot). */
    private List<BlockPos> computeAllBoundingBoxPositions() {
        int sx = blueprint.size().getX();
        int sy = blueprint.size().getY();
        int sz = blueprint.size().getZ();

        List<BlockPos> all = new ArrayList<>(sx * sy * sz);
        for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    int[] rotated = rotatePoint(x, z, sx, sz, rotationSteps);
                    all.add(origin.offset(rotated[0], y, rotated[1]));
                }
            }
        }
        return all;
    }

    /**
     * Clears non-structure blocks inside the bounding footprint before placement
     * (clear-and-place). Only positions NOT in {@code worldPositions} are touched — so
     * terrain and plants inside the box are removed while the structure's own positions
     * are never disturbed. Runs once per build, after confirmation.
     */
    private void clearBoundingBox(ServerLevel level) {
        // Positions are packed into longs. The capacity is doubled so that the set does not rehash
        // under the default 0.75 load factor.
        Set<Long> solidSet = new HashSet<>(worldPositions.size() * 2);
        for (BlockPos wp : worldPositions) {
            solidSet.add(wp.asLong());
        }
        int sx = blueprint.size().getX();
        int sy = blueprint.size().getY();
        int sz = blueprint.size().getZ();
        int cleared = 0;
        for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    int[] rotated = rotatePoint(x, z, sx, sz, rotationSteps);
                    BlockPos wp = origin.offset(rotated[0], y, rotated[1]);
                    if (solidSet.contains(wp.asLong())) continue;
                    if (!level.getBlockState(wp).isAir()) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(wp, Blocks.AIR.defaultBlockState(), 3);
                        cleared++;
                    }
                }
            }
        }
        if (cleared > 0) {
            ZallaBex.LOGGER.info("[Build] cleared {} terrain blocks within footprint", cleared);
        }
    }

    private boolean validateYBounds() {
        for (BlockPos pos : worldPositions) {
            // The maximum build height is exclusive, the minimum is inclusive.
            if (pos.getY() < mob.level().getMinBuildHeight()
                    || pos.getY() >= mob.level().getMaxBuildHeight()) {
                return false;
            }
        }
        return true;
    }

    private boolean isGroundAt(BlockPos pos) {
        return !mob.level().getBlockState(pos).canBeReplaced()
                && mob.level().getBlockState(pos.above()).canBeReplaced();
    }

    /**
     * Searches from {@code start} downward first (up to 10 positions), then upward
     * (up to 4 blocks), looking for a solid block with a replaceable block above it.
     * Returns the surface block position, or {@code start} when no ground is found.
     */
    private BlockPos findGroundSurface(BlockPos start) {
        // First the start and the 9 positions below it, then 1 to 4 above. Downward wins when both
        // directions have ground.
        for (int dy = 0; dy > -10; dy--) {
            BlockPos check = start.above(dy);
            if (isGroundAt(check)) {
                return check;
            }
        }
        for (int dy = 1; dy < 5; dy++) {
            BlockPos check = start.above(dy);
            if (isGroundAt(check)) {
                return check;
            }
        }
        return start;
    }

    @Override
    public void tick() {
        if (phase == Phase.DONE || target == null) {
            return;
        }
        switch (phase) {
            case WALKING -> tickWalking();
            case SURVEYING -> tickSurveying();
            case CONFIRMING -> tickConfirming();
            case BUILDING -> tickBuilding();
            default -> { }
        }
    }

    private void tickWalking() {
        walkTicks++;
        if (walkTicks > WALK_TIMEOUT_TICKS) {
            beginSurvey();
            return;
        }
        double distSq = mob.distanceToSqr(
                origin.getX() + blueprint.size().getX() / 2.0,
                origin.getY(),
                origin.getZ() + blueprint.size().getZ() / 2.0);
        // 36.0 is 6 blocks squared, measured to the centre of the footprint. A finished or failed
        // path also ends the walk, so an unreachable site does not wait for the timeout.
        if (distSq < 36.0 || mob.getNavigation().isDone()) {
            beginSurvey();
        }
    }

    private void beginSurvey() {
        tickCounter = 0;
        // Resumed builds skip the survey and go straight to the settle wait.
        if (resumedFromIntent || !(mob.level() instanceof ServerLevel)) {
            phase = Phase.CONFIRMING;
            return;
        }
        survey = new FootprintSurvey(
                (ServerLevel) mob.level(), boundingBoxVolume(), this::boundingBoxPosAt);
        phase = Phase.SURVEYING;
    }

    private void tickSurveying() {
        tickCounter++;
        // The remainder 1 fires on the first tick of the phase and every 10 ticks after that.
        if (tickCounter % PARTICLE_INTERVAL == 1 && mob.level() instanceof ServerLevel sl) {
            showFootprintParticles(sl);
        }
        if (survey == null || !survey.advance()) {
            return; // still walking the box
        }
        // With the guard turned off in config, blockers are ignored and clearing proceeds over
        // them.
        if (Config.BUILD_SITE_GUARD.get() && survey.hasBlockers()) {
            refuseBlockedSite();
            return;
        }
        phase = Phase.CONFIRMING;
        tickCounter = 0;
    }

    private void refuseBlockedSite() {
        phase = Phase.DONE;
        String report = survey.blockerReport();
        ZallaBex.LOGGER.info("[Build] site blocked for '{}' — {}", blueprint.id(), report);
        MinecraftServer server = mob.getServer();
        if (server == null) {
            return;
        }
        ServerPlayer player = target instanceof ServerPlayer sp ? sp : mob.ownerPlayer();
        if (player == null) {
            return;
        }
        WorldEventListener.fireBuildSiteBlocked(mob, player,
                "Cannot build " + blueprint.displayName() + " there: her own things sit"
                        + " inside the footprint and clearing it would destroy them for good."
                        + " In the way: " + report + ". Nothing was touched.");
    }

    // ---- confirmation -----------------------------------------------------------------

    private void tickConfirming() {
        tickCounter++;
        if (tickCounter % PARTICLE_INTERVAL == 1 && mob.level() instanceof ServerLevel sl) {
            showFootprintParticles(sl);
        }
        if (resumedFromIntent) {
            if (tickCounter >= RESUME_SETTLE_TICKS) {
                beginPlacement();
            }
            return;
        }
        // The request goes out on the first CONFIRMING tick. sendConfirmRequest resets
        // tickCounter, so the timeout counts from the moment of sending.
        if (!confirmSent) {
            if (!sendConfirmRequest()) {
                // Nobody to ask: abort rather than build unconfirmed.
                ZallaBex.LOGGER.info("[Build] no server player to confirm with — aborting");
                phase = Phase.DONE;
            }
            return;
        }
        if (confirmPlayer() == null) {
            ZallaBex.LOGGER.info("[Build] player left while confirming — aborting");
            abortConfirm();
            return;
        }
        switch (BuildConfirmGate.poll(confirmPlayerId, confirmRequestId)) {
            case ACCEPTED -> {
                BuildConfirmGate.close(confirmPlayerId);
                ZallaBex.LOGGER.info("[Build] confirm #{} accepted", confirmRequestId);
                beginPlacement();
            }
            case DECLINED -> {
                ZallaBex.LOGGER.info("[Build] confirm #{} declined — nothing placed", confirmRequestId);
                abortConfirm();
            }
            case PENDING -> {
                if (tickCounter >= confirmTimeoutTicks()) {
                    ZallaBex.LOGGER.info("[Build] confirm #{} timed out — nothing placed",
                            confirmRequestId);
                    abortConfirm();
                }
            }
        }
    }

    private static int confirmTimeoutTicks() {
        // Config seconds times 20 ticks per second, for example 30 s gives 600 ticks.
        return Config.BUILD_CONFIRM_TIMEOUT_SECONDS.get() * 20;
    }

    @Nullable
    private ServerPlayer confirmPlayer() {
        MinecraftServer server = mob.getServer();
        return server != null && confirmPlayerId != null
                ? server.getPlayerList().getPlayer(confirmPlayerId) : null;
    }

    /**
     * @return true if a confirmation request was sent; false means there was no player
     *         to ask.
     */
    private boolean sendConfirmRequest() {
        // Only a ServerPlayer target can confirm. Any other target makes the build abort.
        if (target instanceof ServerPlayer player) {
            confirmPlayerId = player.getUUID();
            confirmRequestId = BuildConfirmGate.nextRequestId();
            BuildConfirmGate.open(confirmPlayerId, confirmRequestId);
            PacketDistributor.sendToPlayer(player, new BuildConfirmPayload(confirmRequestId,
                    blueprint.displayName(),
                    blueprint.size().getX(), blueprint.size().getY(), blueprint.size().getZ(),
                    origin.getX(), origin.getY(), origin.getZ(),
                    playerFacing.get2DDataValue(),
                    confirmTimeoutTicks(),
                    survey == null ? List.of() : survey.demolishLines()));
            confirmSent = true;
            tickCounter = 0;
            ZallaBex.LOGGER.info("[Build] confirm #{} sent for '{}' at {}",
                    confirmRequestId, blueprint.id(), origin);
            return true;
        }
        return false;
    }

    private void abortConfirm() {
        BuildConfirmGate.close(confirmPlayerId);
        phase = Phase.DONE;
    }

    private void beginPlacement() {
        if (mob.level() instanceof ServerLevel sl) {
            // The full box is needed for the undo snapshot and the site registration.
            List<BlockPos> box = computeAllBoundingBoxPositions();
            // A resumed build keeps the undo snapshot from its first run, which holds the terrain
            // as it was before any clearing. Site registration and clearing still run again.
            if (!resumedFromIntent) {
                // Undo must rebuild the terrain the clearing pass destroys, so the
                // snapshot covers the full bounding box.
                BuildUndoSnapshot.capture(mob, sl, box, blueprint.id());
            }
            // Register the footprint as a built site, then clear the terrain within it.
            registerSite(sl, box);
            // This runs after registerSite. On a resumed build, blocks placed earlier sit at
            // positions in worldPositions, so clearing leaves them alone.
            clearBoundingBox(sl);
        }
        phase = Phase.BUILDING;
        tickCounter = 0;
        ZallaBex.LOGGER.info("[Build] starting placement of {} blocks (from index {})",
                blueprint.solidCount(), currentIndex);
    }

    private void registerSite(ServerLevel sl, List<BlockPos> box) {
        if (box.isEmpty()) return;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : box) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxZ = Math.max(maxZ, p.getZ());
        }
        CompanionLedger.get(sl.getServer())
                .addBuiltSite(sl.dimension().location(),
                        new SiteBox(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private void tickBuilding() {
        tickCounter++;

        // Survival places at most one block every 5 ticks (4 per second). Creative runs every tick
        // with up to 5 placements, so at most 100 per second.
        int ticksPerBlock = survivalMode ? TICKS_PER_BLOCK_NORMAL : TICKS_PER_BLOCK_FAST;
        if (tickCounter < ticksPerBlock) {
            return;
        }
        tickCounter = 0;

        int maxThisBatch = survivalMode ? 1 : MAX_BLOCKS_PER_TICK;
        int placedThisTick = 0;

        // Caps the work per tick when many blocks are already in place and get skipped
        int iterationsThisTick = 0;

        List<BlueprintData.PlaceEntry> entries = blueprint.entries();
        // The limit of 20 entries per tick bounds the work when long runs of blocks are already in
        // place and get skipped.
        while (currentIndex < entries.size()
                && placedThisTick < maxThisBatch
                && iterationsThisTick < 20) {

            BlueprintData.PlaceEntry entry = entries.get(currentIndex);
            BlockPos worldPos = worldPositions.get(currentIndex);
            currentIndex++;
            iterationsThisTick++;

            BlockState rotatedState = rotateBlockState(entry.state(), rotationSteps);

            // BlockStates are shared instances, so a reference check is enough here. A position
            // that already holds the exact rotated state is skipped without consuming material and
            // without counting toward maxThisBatch, but it still counts toward the iteration cap.
            if (mob.level().getBlockState(worldPos) == rotatedState) {
                skippedBlocks++;
                continue;
            }

            // Survival mode: consume material from inventory before placement
            if (survivalMode) {
                Item mat = materialForEntry(entry);
                if (mat != null && !deductMaterial(mat)) {
                    // Decrement back so the pause intent captures the correct resume point
                    currentIndex--;
                    saveBuildIntentAndPause();
                    return;
                }
            }

            mob.level().setBlock(worldPos, rotatedState, 3);
            blocksPlaced++;
            placedThisTick++;

            if (entry.nbt() != null && mob.level() instanceof ServerLevel sl) {
                BlockEntity be = sl.getBlockEntity(worldPos);
                if (be != null) {
                    // In survival, container contents and loot-table data are removed, so a built
                    // chest does not hand out items. Creative loads the NBT unchanged.
                    CompoundTag cleanNbt = survivalMode ? stripContainerItems(entry.nbt()) : entry.nbt();
                    be.loadWithComponents(cleanNbt, sl.registryAccess());
                    be.setChanged();
                }
            }

            mob.getLookControl().setLookAt(worldPos.getX() + 0.5, worldPos.getY() + 0.5,
                    worldPos.getZ() + 0.5);
            mob.swing(InteractionHand.MAIN_HAND);
        }

        // A repath happens only after something was placed and the next block is more than 4
        // blocks away (16 squared).
        if (placedThisTick > 0 && currentIndex < entries.size()) {
            BlockPos nextPos = worldPositions.get(currentIndex);
            double distSq = mob.distanceToSqr(nextPos.getX() + 0.5, nextPos.getY(), nextPos.getZ() + 0.5);
            if (distSq > 16.0) {
                // The mob moves to the column of the next block but at the origin's Y, so it stays
                // at floor level while upper layers go in.
                mob.getNavigation().moveTo(nextPos.getX() + 0.5, origin.getY(),
                        nextPos.getZ() + 0.5, 1.0);
            }
        }

        if (currentIndex >= entries.size()) {
            phase = Phase.DONE;
            ZallaBex.LOGGER.info("[Build] finished '{}' — {} placed, {} skipped",
                    blueprint.id(), blocksPlaced, skippedBlocks);
        }
    }

    /** Called when a survival-mode build hits a missing material; saves intent and finishes. */
    private void saveBuildIntentAndPause() {
        MinecraftServer server = mob.getServer();
        if (server == null) {
            phase = Phase.DONE;
            return;
        }
        CompanionData data = CompanionData.of(mob);
        long expiry = server.overworld().getGameTime() + BUILD_INTENT_DURATION_TICKS;
        data.setBuildIntent(blueprint.id(), currentIndex, origin, rotationSteps, true, expiry);
        Map<Item, Integer> missing = auditMaterials(data);
        if (!missing.isEmpty()) {
            fireMaterialShortage(server, missing);
        }
        ZallaBex.LOGGER.info("[Build] paused '{}' at {}/{} — waiting for materials",
                blueprint.id(), currentIndex, blueprint.entries().size());
        phase = Phase.DONE;
    }

    /** Strips item inventories from block-entity NBT so the player does not get duplicate items. */
    private static CompoundTag stripContainerItems(CompoundTag nbt) {
        CompoundTag clean = nbt.copy();
        clean.remove("Items");
        clean.remove("LootTable");
        clean.remove("LootTableSeed");
        return clean;
    }

    private BlockState rotateBlockState(BlockState state, int steps) {
        Rotation rotation = switch (steps) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            // Three clockwise quarter turns equal one counter-clockwise turn, which matches the
            // clockwise steps used by rotatePoint.
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(rotation);
    }

    private void showFootprintParticles(ServerLevel level) {
        int sx = blueprint.size().getX();
        int sz = blueprint.size().getZ();
        // Only the four corners of the floor are marked, all at origin height whatever the
        // blueprint's height.
        int[][] corners = {{0, 0}, {sx - 1, 0}, {0, sz - 1}, {sx - 1, sz - 1}};
        for (int[] c : corners) {
            int[] rc = rotatePoint(c[0], c[1], sx, sz, rotationSteps);
            double wx = origin.getX() + rc[0] + 0.5;
            double wy = origin.getY() + 0.5;
            double wz = origin.getZ() + rc[1] + 0.5;
            level.sendParticles(ParticleTypes.END_ROD, wx, wy, wz, 3, 0.1, 0.3, 0.1, 0.01);
        }
    }

    @Override
    protected void onStop() {
        BuildConfirmGate.close(confirmPlayerId);
        // Only an unfinished survival build saves progress here. saveBuildIntentAndPause has
        // already set DONE, so its intent is not overwritten.
        if ((phase == Phase.BUILDING || (resumedFromIntent && phase != Phase.DONE))
                && currentIndex < blueprint.entries().size()) {
            ZallaBex.LOGGER.info("[Build] interrupted at {}/{} blocks",
                    currentIndex, blueprint.entries().size());
            // A survival build interrupted mid-placement, or while a resumed build is still
            // walking or settling, keeps its progress as a build intent, unless one is already saved.
            MinecraftServer server = mob.getServer();
            if (server != null && survivalMode) {
                CompanionData data = CompanionData.of(mob);
                if (!data.hasBuildIntent()) {
                    long expiry = server.overworld().getGameTime() + BUILD_INTENT_DURATION_TICKS;
                    data.setBuildIntent(blueprint.id(), currentIndex, origin, rotationSteps, true, expiry);
                }
            }
        }
    }

    public static String getBuildProgress(MinecraftServer server, UUID owner) {
        WhispersEntity entity = CompanionPresence.findFor(server, owner);
        if (entity == null) {
            return "";
        }
        PendingAction action = entity.getPendingAction();
        if (action != null && action.verb() == ActionVerb.BUILD) {
            var bp = BlueprintLibrary.resolve(action.param());
            if (bp != null) {
                return bp.displayName();
            }
        }
        CompanionData data = CompanionData.of(server, owner);
        if (data.hasBuildIntent() && server.overworld().getGameTime() <= data.getBuildIntentExpiresTick()) {
            var bp = BlueprintLibrary.get(data.getBuildIntentBlueprintId());
            if (bp != null) {
                // Integer truncation, for example progress 37 of 120 entries shows 30%.
                int pct = (int) ((double) data.getBuildIntentProgress() / bp.entries().size() * 100);
                return bp.displayName() + " " + pct + "% (paused)";
            }
        }
        return "";
    }

    /**
     * Called after a GATHER restore. If the builder has a pending, unexpired build intent,
     * sets the entity's {@code pendingAction} to BUILD so the goal selector resumes
     * construction. Returns {@code true} when a resume fires.
     */
    public static boolean handleReturnFromGather(CompanionData data, MinecraftServer server,
            @Nullable WhispersEntity mob) {
        if (!data.hasBuildIntent()) {
            return false;
        }
        // An expired intent is cleared. Without a mob, the intent is kept for a later call.
        if (server.overworld().getGameTime() > data.getBuildIntentExpiresTick()) {
            data.clearBuildIntent();
            return false;
        }
        if (mob == null) {
            return false;
        }
        String blueprintId = data.getBuildIntentBlueprintId();
        long now = server.overworld().getGameTime();
        // The parameter is the bare blueprint id, so start() reuses the stored rotation and not a
        // facing override.
        mob.setPendingAction(PendingAction.of(ActionVerb.BUILD, blueprintId, now, BUILD_RESUME_TIMEOUT_TICKS));
        ZallaBex.LOGGER.info("[Build] resuming after gather: {}", blueprintId);
        return true;
    }

    private static int facingToIndex(Direction dir) {
        return switch (dir) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            // Vertical directions map to SOUTH.
            default -> 0;
        };
    }

    private static Direction indexToFacing(int idx) {
        // idx % 4 lets callers pass sums such as front + steps up to 6.
        return switch (idx % 4) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            case 3 -> Direction.EAST;
            default -> Direction.SOUTH;
        };
    }

    private static @Nullable Direction parseFacingDirection(String str) {
        if (str == null) return null;
        return switch (str.toLowerCase().trim()) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            default -> null;
        };
    }
}
