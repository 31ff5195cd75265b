/*
 * Drives a companion through a gather commission on the server. It finds matching blocks near
 * itself, walks or digs toward the nearest one, breaks it over twenty ticks, and picks up the
 * drops, counting only the drops that the commission keyword accepts. Each tick runs checks in a
 * fixed order: virtual expedition, unreachable fallback, chunk tickets, timeouts, drop pickup,
 * milestones and quota, and only then mining, approaching or scanning. Shared fields hold the
 * current target, the block being mined, tunnel progress and a per-run blacklist; start() resets
 * them and stop() clears them. Targets in another dimension or marked virtual-only go on a virtual
 * expedition, and a search that finds nothing leads to relocation, a virtual gather or a paused
 * commission that summons the companion back to its owner.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.building.BuildGuard;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;
import com.zallabex.presence.VirtualExpedition;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Autonomous block-breaking goal driven by commissions.
 * When a commission is active (kind=gather), the companion scans for blocks
 * matching the target keyword, navigates or tunnels to them, mines them with a
 * progress animation, and collects drops until the quota is reached.
 *
 * <p>Stuck/abandon safeguards:</p>
 * <ul>
 *   <li>Unreachable: if nothing can be found or located, fall back to a virtual
 *       gather or return to the owner.</li>
 *   <li>Blacklist: targets that are protected, too far to tunnel to, or behind
 *       liquid are skipped on later scans.</li>
 *   <li>Timeouts: return after 4 minutes without progress or 30 minutes total.</li>
 * </ul>
 */
public class GatherForCommissionGoal extends Goal {

    /**
     * Scans a cube reaching 24 blocks each way, 49 blocks on a side, so one scan reads 49 × 49 ×
     * 49 = 117,649 block states.
     */
    private static final int SCAN_RADIUS = 24;
    /**
     * Every block takes this fixed break time, whatever its hardness or the tool. It is also the
     * denominator for the crack animation stage.
     */
    private static final int MINE_TICKS_PER_BLOCK = 20;
    private static final double MOVE_SPEED = 1.2;
    /**
     * This is a squared distance, so mining starts within 3 blocks of the target, and a path
     * counts as good enough if it ends that close.
     */
    private static final double APPROACH_DIST_SQR = 9.0;
    /**
     * Drops are collected from the companion's bounding box grown by 5 blocks on every side.
     */
    private static final double COLLECT_RADIUS = 5.0;
    /** Stuck timeout: 4 minutes with zero progress. */
    private static final long STUCK_TIMEOUT_TICKS = 4800;
    /** Total gather timeout: 30 minutes. */
    private static final long TOTAL_TIMEOUT_TICKS = 36000;
    private static final int MICRO_ROAM_RADIUS = 30;
    /**
     * Each roam leg is between 15 and 29 blocks long: the step plus a random extra below the step.
     */
    private static final int MICRO_ROAM_STEP = 15;
    /** Max consecutive scan cycles with no target before auto-relocating. */
    private static final int EMPTY_SCANS_BEFORE_RELOCATE = 5;
    /**
     * After each scan the cooldown counts down from 60, so consecutive scans are 61 ticks apart.
     */
    private static final int SCAN_INTERVAL_TICKS = 60;

    /** Tunnel parameters. */
    private static final int TUNNEL_MAX_BLOCKS = 40;
    /**
     * Upper bound on how many log levels isPartOfNaturalTree climbs while looking for leaves.
     */
    private static final int TREE_LEAVES_SCAN_HEIGHT = 16;

    /** Blacklist cap: clear after this many entries. */
    private static final int BLACKLIST_LIMIT = 200;

    /** Task site update interval (ticks). */
    private static final int TASK_SITE_UPDATE_INTERVAL = 100;

    /** Milestone cooldown: 90 seconds. */
    private static final long PROGRESS_COOLDOWN_MS = 90_000;
    /**
     * Chance that a reached milestone actually fires a progress event; a miss still uses up that
     * milestone.
     */
    private static final float PROGRESS_FIRE_CHANCE = 0.7f;

    private final WhispersEntity mob;
    private final Random random = new Random();
    /**
     * Block the companion is heading to. It stays set while approaching or tunnelling and is
     * cleared when it is mined, invalid, refused or abandoned.
     */
    @Nullable private BlockPos currentTarget;
    /**
     * Block currently being broken, which may be a tunnel block rather than currentTarget. While
     * it is set, tick() only advances mining.
     */
    @Nullable private BlockPos miningBlockPos;
    private int miningTicks;
    /**
     * When true, the companion digs a straight corridor toward currentTarget instead of following
     * a path.
     */
    private boolean tunneling;
    /**
     * Counts the blocks started while tunnelling toward the current target; reaching
     * TUNNEL_MAX_BLOCKS abandons that target.
     */
    private int tunnelBlocksMined;
    @Nullable private BlockPos roamTarget;
    /**
     * Consecutive scans with no result. A hit resets it, and so does a relocation attempt.
     */
    private int emptyScans;
    /**
     * Passed to ResourceLocator.locate as an attempt index. It also decides whether the first
     * attempt starts from the task site.
     */
    private int relocateCount;
    private int scanCooldown;
    /**
     * Set when no target and no relocation is available. It is handled at the top of the next
     * tick, so the fallback runs inside the normal tick flow.
     */
    private boolean unreachable;
    /**
     * Copy of the main-hand item taken before a pickaxe is drawn; restoreTool puts it back.
     */
    private ItemStack savedMainhand = ItemStack.EMPTY;
    /**
     * True only after a pickaxe was drawn, so restoreTool leaves the main hand untouched
     * otherwise.
     */
    private boolean toolDrawn;
    /**
     * Highest quarter-step percentage already handled, so each of 25, 50 and 75 is considered at
     * most once per run.
     */
    private int lastMilestonePercent;
    /**
     * Wall-clock time of the last progress event. start() sets it to the current time, so no
     * milestone fires in the first 90 seconds.
     */
    private long lastProgressFireMs;
    /** Positions skipped by scans: protected, too far to tunnel to, or behind liquid. */
    private final Set<BlockPos> blacklisted = new HashSet<>();

    public GatherForCommissionGoal(WhispersEntity mob) {
        this.mob = mob;
        // The MOVE and LOOK flags keep other goals that claim movement or looking from running
        // alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs only on the logical server side, where the commission data and the world changes
        // apply.
        if (mob.level().isClientSide()) return false;
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(mob);
        return data.hasCommission()
            && data.isCommissionActive()
            && "gather".equals(data.getCommissionKind());
    }

    @Override
    public boolean canContinueToUse() {
        // Re-evaluated every tick, so the goal ends once the commission data stops reporting an
        // active gather commission.
        return canUse();
    }

    @Override
    public void start() {
        // Resets all per-run state, so a restart begins with an empty blacklist, zero relocations
        // and no milestone reached.
        currentTarget = null;
        miningBlockPos = null;
        miningTicks = 0;
        tunneling = false;
        tunnelBlocksMined = 0;
        roamTarget = null;
        emptyScans = 0;
        relocateCount = 0;
        scanCooldown = 0;
        unreachable = false;
        blacklisted.clear();
        toolDrawn = false;
        lastMilestonePercent = 0;
        // Starts the milestone cooldown now, so the first progress event waits at least 90
        // seconds.
        lastProgressFireMs = System.currentTimeMillis();

        // Check if target requires a virtual expedition (different dimension or
        // a target that can only be gathered virtually).
        if (tryEnterVirtualMode()) return;

        // Runs after the virtual check, so a virtual expedition never swaps the main-hand item.
        drawBestPickaxe();

        // Ubiquitous targets: start from the current position and scan locally.
        if (isUbiquitousTarget()) return;
        // Non-ubiquitous targets get an immediate scan here. A ubiquitous target returned above
        // with currentTarget still null, so tick() scans from where the companion stands.
        MinecraftServer server = mob.level().getServer();
        if (server != null) {
            currentTarget = scanForBlock(CompanionData.of(mob));
        }
        // An empty scan tries relocation right away. If that also fails, the unreachable flag
        // makes the first tick choose between a virtual gather and a stuck return.
        if (currentTarget != null) {
            ZallaBex.LOGGER.info("[Commission] gather starts in place, target at {}", currentTarget);
        } else {
            // Nothing here → relocate via ResourceLocator.
            if (!smartRelocate()) {
                unreachable = true;
            }
        }
    }

    @Override
    public void stop() {
        // Stage -1 removes the crack overlay that tickMining left on a half-broken block.
        if (miningBlockPos != null && mob.level() instanceof ServerLevel serverLevel) {
            serverLevel.destroyBlockProgress(mob.getId(), miningBlockPos, -1);
        }
        // Puts back the pre-commission main-hand item, but only when a pickaxe had been drawn.
        restoreTool();
        mob.getNavigation().stop();
        // Releases the chunk tickets taken through updateChunkTickets during the run.
        CompanionChunkLoader.releaseAll(mob);
        currentTarget = null;
        miningBlockPos = null;
        roamTarget = null;
        blacklisted.clear();
    }

    @Override
    public void tick() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        CompanionData data = CompanionData.of(mob);

        // While on virtual expedition, skip all local goal logic.
        if (data.isOnVirtualExpedition()) return;

        // No target could be found or located.
        if (unreachable) {
            unreachable = false;
            // The unreachable flag is cleared first, so this fallback runs once. A target with a
            // virtual drop goes on an expedition; otherwise the commission is paused and the
            // companion returns with a message naming the target.
            String target = data.getCommissionTarget();
            // If the target has a virtual drop, fall back to a virtual gather
            if (target != null && ResourceLocator.resolveVirtualDrop(target, "gather") != null) {
                ZallaBex.LOGGER.info("[Commission] '{}' not locatable here \u2014 falling back to virtual gather", target);
                restoreTool();
                enterVirtualMode(data, server, target);
                return;
            }
            String reason = String.format(
                "Cannot find %s from here \u2014 it may not exist in this area or dimension.", target);
            ZallaBex.LOGGER.info("[Commission] unreachable gather target: {}", target);
            stuckReturn(data, server, reason);
            return;
        }

        // Refreshes the chunk tickets for the companion's current position every tick, because
        // relocation and tunnelling move it into new chunks.
        CompanionChunkLoader.updateChunkTickets(mob);

        // Update task site every TASK_SITE_UPDATE_INTERVAL ticks
        if (mob.tickCount % TASK_SITE_UPDATE_INTERVAL == 0) {
            // Every 100 ticks (5 seconds at 20 ticks per second) the task site follows the
            // companion; smartRelocate uses it as the origin of the first relocation.
            data.setCommissionTaskSiteAt(mob);
        }

        // Timeouts use overworld game time. The start and last-progress ticks are stamped on the
        // first tick that sees a zero start. At 20 ticks per second, 36000 ticks is 30 minutes and
        // 4800 ticks is 4 minutes. The total timeout completes the commission with whatever was
        // collected, while the stuck timeout pauses it.
        long gameTime = server.overworld().getGameTime();
        if (data.getCommissionStartedAtTick() == 0 && data.isCommissionActive()) {
            data.setCommissionStartedAtTick(gameTime);
            data.setCommissionLastProgressTick(gameTime);
        }

        // 30-minute total timeout.
        if (data.getCommissionStartedAtTick() > 0
                && gameTime - data.getCommissionStartedAtTick() >= TOTAL_TIMEOUT_TICKS) {
            ZallaBex.LOGGER.info("[Commission] gather timed out after 30 min \u2014 collected {}/{}",
                data.getCommissionCollected(), data.getCommissionQuota());
            completeCommission(data, server);
            return;
        }

        // 4-minute stuck detection.
        if (data.getCommissionLastProgressTick() > 0
                && gameTime - data.getCommissionLastProgressTick() >= STUCK_TIMEOUT_TICKS) {
            ZallaBex.LOGGER.info("[Commission] gather stuck \u2014 0 progress for 4 min, returning");
            stuckReturn(data, server);
            return;
        }

        // Collect nearby drops matching the target.
        collectNearbyDrops(data);

        // Progress milestone check.
        checkProgressMilestone(data, server);

        // Checked after pickup, so drops collected this tick can fill the quota before more mining
        // starts. A quota of zero completes on the first tick that gets here.
        if (data.getCommissionCollected() >= data.getCommissionQuota()) {
            completeCommission(data, server);
            return;
        }

        // Currently mining a block?
        if (miningBlockPos != null) {
            // Mining takes priority over everything below, including the target validity check,
            // until the block breaks.
            tickMining();
            return;
        }

        // Have a target block? Navigate/tunnel to it.
        if (currentTarget != null) {
            // Drops a target that turned to air or that the keyword no longer matches. Setting
            // scanCooldown to 0 makes the next tick rescan at once.
            if (!isTargetStillValid(data)) {
                currentTarget = null;
                tunneling = false;
                scanCooldown = 0;
                return;
            }

            double distSqr = mob.blockPosition().distSqr(currentTarget);
            // Within 3 blocks mining starts, even if other blocks stand between the companion and
            // the target.
            if (distSqr <= APPROACH_DIST_SQR) {
                beginMining(currentTarget);
                return;
            }

            // Far away → approach (path or tunnel).
            if (tunneling) {
                tickTunnel();
            } else {
                tickApproach();
            }
            return;
        }

        // No target — scan periodically.
        if (scanCooldown <= 0) {
            // The scan result fills the empty target and restarts the 60-tick countdown. A hit
            // clears the roam leg and tunnel state, so the approach starts fresh.
            currentTarget = scanForBlock(data);
            scanCooldown = SCAN_INTERVAL_TICKS;
            if (currentTarget != null) {
                roamTarget = null;
                emptyScans = 0;
                tunneling = false;
                tunnelBlocksMined = 0;
            } else {
                emptyScans++;
                // On the fifth consecutive empty scan (about 244 ticks after the first) a
                // relocation is attempted. A failed relocation marks the target unreachable unless
                // it is ubiquitous; for a ubiquitous target, scanning and roaming just continue.
                // emptyScans returns to 0 either way.
                if (emptyScans >= EMPTY_SCANS_BEFORE_RELOCATE) {
                    // Relocate via ResourceLocator.
                    if (!smartRelocate() && !isUbiquitousTarget()) {
                        unreachable = true;
                    }
                    emptyScans = 0;
                }
            }
        } else {
            scanCooldown--;
            // Above ground, wander between scans to get a new scan position.
            if (mob.blockPosition().getY() >= 40) {
                microRoam();
            }
        }
    }

    // ── Mining ────────────────────────────────────────────────────────────────

    private void beginMining(BlockPos pos) {
        // Air and unbreakable blocks (destroy speed below zero) are never mined. The target is
        // dropped only when the rejected block is the target itself, so a tunnel block that turned
        // to air leaves the approach running.
        BlockState state = mob.level().getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(mob.level(), pos) < 0) {
            if (pos.equals(currentTarget)) {
                currentTarget = null;
                tunneling = false;
            }
            return;
        }

        // BuildGuard: refuse to break protected blocks.
        if (mob.level() instanceof ServerLevel sl && BuildGuard.refuses(sl, pos, "commission")) {
            // A refusal blacklists currentTarget, even when pos is a tunnel block on the way. The
            // whole set is emptied once it passes 200 entries, so older entries can be tried
            // again.
            if (currentTarget != null) {
                blacklisted.add(currentTarget);
                if (blacklisted.size() > BLACKLIST_LIMIT) blacklisted.clear();
            }
            currentTarget = null;
            tunneling = false;
            tunnelBlocksMined = 0;
            return;
        }

        // Setting miningBlockPos hands control to tickMining on later ticks. Navigation stops so
        // the companion breaks the block in place.
        miningBlockPos = pos;
        miningTicks = 0;
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private void tickMining() {
        mob.getLookControl().setLookAt(
            miningBlockPos.getX() + 0.5, miningBlockPos.getY() + 0.5, miningBlockPos.getZ() + 0.5);

        // Checked before the increment, so the arm swings at miningTicks 0, 5, 10 and 15, four
        // times per block.
        if (miningTicks % 5 == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
        }

        miningTicks++;
        if (mob.level() instanceof ServerLevel serverLevel) {
            // The stage grows with elapsed ticks. At 10 ticks it is (10 / 20) × 10 = 5; at 20
            // ticks it would be 10, so it is clamped to 9, the last crack stage.
            int stage = (int) ((miningTicks / (float) MINE_TICKS_PER_BLOCK) * 10);
            if (stage > 9) stage = 9;
            serverLevel.destroyBlockProgress(mob.getId(), miningBlockPos, stage);
        }

        // After 20 ticks the overlay is removed and the block broken. Only when the broken block
        // was the target is the approach state reset; a finished tunnel block leaves currentTarget
        // for the next tick.
        if (miningTicks >= MINE_TICKS_PER_BLOCK) {
            if (mob.level() instanceof ServerLevel serverLevel) {
                serverLevel.destroyBlockProgress(mob.getId(), miningBlockPos, -1);
            }
            breakBlockWithToolDrops(miningBlockPos);
            boolean wasTarget = miningBlockPos.equals(currentTarget);
            miningBlockPos = null;
            if (wasTarget) {
                // Target mined — will scan for next on next tick
                currentTarget = null;
                tunneling = false;
                tunnelBlocksMined = 0;
                scanCooldown = 0;
            }
        }
    }

    /**
     * Destroys a block with proper drops from the companion's current main-hand tool.
     * If the main-hand is not a pickaxe, a fresh iron pickaxe stack is used for the
     * drop calculation instead.
     */
    private void breakBlockWithToolDrops(BlockPos pos) {
        Level level = mob.level();
        BlockState state = level.getBlockState(pos);
        // A block that is already air yields no drops and is not destroyed.
        if (state.isAir()) return;

        if (level instanceof ServerLevel serverLevel) {
            ItemStack tool = getToolForDrops();
            BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            // Drops are spawned here from the chosen tool, and destroyBlock below is told not to
            // drop. Each block therefore drops once, and pickaxe-only blocks still yield items.
            // The state and block entity are read before the block is removed.
            Block.dropResources(state, serverLevel, pos, be, mob, tool);
        }
        level.destroyBlock(pos, false, mob);
    }

    /**
     * Returns the pickaxe to use for break-drop calculations: the main-hand item if
     * it is a pickaxe, otherwise a temporary iron pickaxe so blocks that need a
     * pickaxe still drop their items.
     */
    private ItemStack getToolForDrops() {
        ItemStack mainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!mainhand.isEmpty() && mainhand.getItem() instanceof PickaxeItem) {
            return mainhand;
        }
        return new ItemStack(Items.IRON_PICKAXE);
    }

    // ── Approach modes ────────────────────────────────────────────────────────

    private void tickApproach() {
        double distSqr = mob.blockPosition().distSqr(currentTarget);
        if (distSqr <= APPROACH_DIST_SQR) {
            beginMining(currentTarget);
            return;
        }
        // A new path is computed only when navigation has finished, so an active path is not
        // replanned every tick.
        if (mob.getNavigation().isDone()) {
            Path path = mob.getNavigation().createPath(currentTarget, 1);
            // A null or rejected path, or one that stops short of mining reach, switches to
            // tunnelling; accuracy 1 accepts a path ending one block from the target.
            if (!leadsToTarget(path) || !mob.getNavigation().moveTo(path, MOVE_SPEED)) {
                tunneling = true;
                tunnelBlocksMined = 0;
            }
        }
    }

    /** Whether walking the path brings her within mining reach of the target. */
    private boolean leadsToTarget(@Nullable Path path) {
        // canReach covers a full path. A partial path still counts when its end node is within 3
        // blocks of the target.
        return path != null && (path.canReach()
                || path.getEndNode().asBlockPos().distSqr(currentTarget) <= APPROACH_DIST_SQR);
    }

    private void tickTunnel() {
        // Each target gets at most 40 tunnel blocks. Past that it is blacklisted, and later scans
        // skip it.
        if (tunnelBlocksMined >= TUNNEL_MAX_BLOCKS) {
            blacklisted.add(currentTarget);
            if (blacklisted.size() > BLACKLIST_LIMIT) blacklisted.clear();
            currentTarget = null;
            tunneling = false;
            return;
        }

        double distSqr = mob.blockPosition().distSqr(currentTarget);
        if (distSqr <= APPROACH_DIST_SQR) {
            tunneling = false;
            beginMining(currentTarget);
            return;
        }

        // Every 20 ticks of the companion's tick count a path is tried again, so tunnelling stops
        // as soon as the target becomes walkable.
        if (mob.tickCount % 20 == 0) {
            Path path = mob.getNavigation().createPath(currentTarget, 1);
            if (leadsToTarget(path) && mob.getNavigation().moveTo(path, MOVE_SPEED)) {
                tunneling = false;
                return;
            }
        }

        // The corridor is two blocks tall: the next foot cell and the cell above it.
        BlockPos nextFeet = getNextTunnelPos();
        BlockPos nextHead = nextFeet.above();

        // All six neighbours of both cells are checked, so digging never opens a corridor cell
        // next to a fluid; the target is blacklisted instead.
        if (hasAdjacentLiquid(nextFeet) || hasAdjacentLiquid(nextHead)) {
            ZallaBex.LOGGER.info("[Commission] gather tunnel hit liquid near {} \u2014 abandoning target {}", nextFeet, currentTarget);
            blacklisted.add(currentTarget);
            if (blacklisted.size() > BLACKLIST_LIMIT) blacklisted.clear();
            currentTarget = null;
            tunneling = false;
            return;
        }

        BlockState feetState = mob.level().getBlockState(nextFeet);
        BlockState headState = mob.level().getBlockState(nextHead);

        // The foot block goes first, then the head block, and each started break counts toward the
        // 40-block limit. When neither cell holds a breakable block, the companion walks into the
        // foot cell.
        if (!feetState.isAir() && feetState.getDestroySpeed(mob.level(), nextFeet) >= 0) {
            beginMining(nextFeet);
            tunnelBlocksMined++;
        } else if (!headState.isAir() && headState.getDestroySpeed(mob.level(), nextHead) >= 0) {
            beginMining(nextHead);
            tunnelBlocksMined++;
        } else {
            mob.getNavigation().moveTo(nextFeet.getX() + 0.5, nextFeet.getY(), nextFeet.getZ() + 0.5, MOVE_SPEED);
        }
    }

    private BlockPos getNextTunnelPos() {
        BlockPos mobPos = mob.blockPosition();
        // Takes one horizontal step per call along the axis with the larger distance, x on a tie,
        // and adds a vertical step when the height difference is at least half the horizontal
        // distance. Example: from (0,64,0) to (5,60,2), dx 5 beats dz 2, so x steps +1; 4 × 2 = 8
        // ≥ 7, so y steps −1, giving (1,63,0). Toward (10,62,0) the drop of 2 is too shallow, and
        // the result is (1,64,0).
        int dx = currentTarget.getX() - mobPos.getX();
        int dy = currentTarget.getY() - mobPos.getY();
        int dz = currentTarget.getZ() - mobPos.getZ();

        int stepX = 0, stepY = 0, stepZ = 0;

        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) stepX = Integer.signum(dx);
        else if (dz != 0) stepZ = Integer.signum(dz);
        else stepX = 1;

        // When the target is straight above or below, dx and dz are both 0. The fallback x step of
        // 1 is then combined with a vertical step, so the move is diagonal.
        int horizDist = Math.abs(dx) + Math.abs(dz);
        if (horizDist == 0 && dy != 0) stepY = Integer.signum(dy);
        else if (Math.abs(dy) > 0 && Math.abs(dy) * 2 >= horizDist) stepY = Integer.signum(dy);

        return mobPos.offset(stepX, stepY, stepZ);
    }

    private boolean hasAdjacentLiquid(BlockPos pos) {
        Level level = mob.level();
        // Direction.values() has six entries, so this reads the fluid state of the six face
        // neighbours.
        for (Direction dir : Direction.values()) {
            if (!level.getFluidState(pos.relative(dir)).isEmpty()) return true;
        }
        return false;
    }

    // ── Block scanning ────────────────────────────────────────────────────────

    @Nullable
    private BlockPos scanForBlock(CompanionData data) {
        String keyword = data.getCommissionTarget();
        // Without a keyword there is nothing to match, so no scan runs.
        if (keyword == null) return null;

        Level level = mob.level();
        BlockPos center = mob.blockPosition();

        // Tree keywords add two filters below: the log must touch leaves, and it must lie outside
        // the owner's home zone whenever the owner player is found.
        boolean isTree = BlockKeywordMatcher.isTreeCategory(keyword);

        // Home-zone protection for tree targets.
        MinecraftServer server = level.getServer();
        ServerPlayer homePlayer = (server != null) ? findPlayer(server) : null;

        // The guard scope is built once per scan and consulted only for blocks that would become
        // the new nearest, which keeps the check off most of the scanned positions.
        BuildGuard.Scope guard = (level instanceof ServerLevel sl) ? BuildGuard.at(sl) : null;

        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Loops x outer, y middle and z inner, and replaces the best only on a strictly smaller
        // distance, so among equally near blocks the first one in that order wins.
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    // Cheap air and unbreakable filtering runs before the registry lookup and the
                    // keyword match.
                    if (state.isAir() || state.getDestroySpeed(level, cursor) < 0) continue;

                    net.minecraft.resources.ResourceLocation id =
                        net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (!BlockKeywordMatcher.matches(keyword, id)) continue;

                    // Tree targets: only naturally grown trees.
                    if (isTree && !isPartOfNaturalTree(level, cursor)) continue;

                    // Tree targets: skip blocks in the owner's home zone.
                    if (isTree && homePlayer != null
                            && HomeZoneDetector.isInHomeZone(homePlayer, cursor)) continue;
                    if (BlockReach.isDeepSubmerged(level, cursor)) continue;
                    if (blacklisted.contains(cursor)) continue;
                    // Above ground: skip blocks near human markers
                    if (center.getY() >= 40 && HumanMarkerDetector.hasNearbyMarkers(level, cursor)) {
                        continue;
                    }

                    double distSqr = center.distSqr(cursor);
                    if (distSqr < bestDistSqr) {
                        // A guarded candidate is skipped without being blacklisted, so later scans
                        // check it again.
                        if (guard != null && guard.check(cursor) != null) continue;
                        bestDistSqr = distSqr;
                        // The cursor is mutable and reused, so the winner is copied with
                        // immutable().
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best;
    }

    private boolean isTargetStillValid(CompanionData data) {
        if (currentTarget == null) return false;
        // Unlike scanning, revalidation checks only for air and a keyword match, not destroy
        // speed, the blacklist or the guard.
        BlockState state = mob.level().getBlockState(currentTarget);
        if (state.isAir()) return false;
        String keyword = data.getCommissionTarget();
        if (keyword == null) return false;
        net.minecraft.resources.ResourceLocation id =
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return BlockKeywordMatcher.matches(keyword, id);
    }

    /**
     * Checks if a log block is part of a naturally-grown tree.
     * Walks up the log column (at most 16 levels): if leaves are found beside or
     * directly above any log in the column, it's natural. The walk stops at the
     * first block that isn't a log.
     */
    private boolean isPartOfNaturalTree(Level level, BlockPos logPos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        cursor.set(logPos);
        // Example: a log with leaves beside it two levels up the trunk passes when the loop
        // reaches that level. A lone log with nothing on its sides or on top fails after one pass,
        // because the block above it is not a log.
        for (int i = 0; i < TREE_LEAVES_SCAN_HEIGHT; i++) {
            // Check horizontal adjacency for leaves at the current Y level
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (level.getBlockState(cursor.relative(dir)).is(BlockTags.LEAVES)) {
                    return true;
                }
            }
            // Check directly above for leaves
            if (level.getBlockState(cursor.above()).is(BlockTags.LEAVES)) {
                return true;
            }
            // Move up one
            cursor.move(Direction.UP);
            // Stop once the column is no longer logs
            if (!level.getBlockState(cursor).is(BlockTags.LOGS)) break;
        }
        return false;
    }

    private void collectNearbyDrops(CompanionData data) {
        String keyword = data.getCommissionTarget();
        if (keyword == null) return;
        // Only live, non-empty items that notPlayerDiscarded accepts are considered.
        AABB box = mob.getBoundingBox().inflate(COLLECT_RADIUS);
        List<ItemEntity> items = mob.level().getEntitiesOfClass(ItemEntity.class, box,
            ie -> ie.isAlive() && !ie.getItem().isEmpty() && WhispersEntity.notPlayerDiscarded(ie));
        int totalCounted = 0;
        for (ItemEntity ie : items) {
            net.minecraft.resources.ResourceLocation itemId =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(ie.getItem().getItem());
            if (itemId == null) continue;
            // Every passing item is offered for pickup, but only items the keyword counts add to
            // the quota.
            boolean isCountable = BlockKeywordMatcher.isCountableDrop(keyword, itemId);
            int countBefore = ie.getItem().getCount();
            String result = PickupNearbyGoal.absorbItem(mob, ie, false);
            // A null result from absorbItem is treated as no pickup and adds nothing.
            if (result == null) continue;
            if (isCountable) {
                // If the entity survives with items left, the count is the difference; otherwise
                // the whole stack was taken. Example: a stack of 10 that shrinks to 4 adds 6,
                // while a removed stack of 10 adds 10.
                int absorbed = (!ie.isRemoved() && !ie.getItem().isEmpty())
                    ? (countBefore - ie.getItem().getCount()) : countBefore;
                totalCounted += absorbed;
            }
        }
        if (totalCounted > 0) {
            data.addCommissionCollected(totalCounted);
            MinecraftServer srv = mob.level().getServer();
            if (srv != null) {
                // Only counted pickups reset the stuck clock, so mining and moving alone do not
                // count as progress.
                data.setCommissionLastProgressTick(srv.overworld().getGameTime());
            }
            ZallaBex.LOGGER.info("[Commission] gather +{} items, total {}/{}",
                totalCounted, data.getCommissionCollected(), data.getCommissionQuota());
        }
    }

    // ── Completion ────────────────────────────────────────────────────────────

    private void completeCommission(CompanionData data, MinecraftServer server) {
        int collected = data.getCommissionCollected();
        int quota = data.getCommissionQuota();
        ZallaBex.LOGGER.info("[Commission] gather complete \u2014 {}/{}", collected, quota);

        // A waiting crafting task gets the first chance to resume, then a building task. The owner
        // gets a completion event only if neither takes over.
        boolean taskResumed = CraftItemGoal.handleReturnFromGather(data, server, mob);
        if (!taskResumed) {
            taskResumed = BuildStructureGoal.handleReturnFromGather(data, server, mob);
        }
        if (!taskResumed) {
            ServerPlayer player = findPlayer(server);
            if (player != null) WorldEventListener.fireCommissionComplete(mob, player);
        }

        // After the commission is cleared, following is re-enabled and the companion is summoned
        // to its owner.
        data.clearCommission();
        mob.setFollowEnabled(true);
        teleportBackToPlayer(server);
    }

    private void stuckReturn(CompanionData data, MinecraftServer server) {
        stuckReturn(data, server, null);
    }

    /**
     * biomeHint is passed straight to the stuck event; the unreachable path puts a full
     * explanation sentence in it.
     */
    private void stuckReturn(CompanionData data, MinecraftServer server, @Nullable String biomeHint) {
        ServerPlayer player = findPlayer(server);
        if (player != null) WorldEventListener.fireCommissionStuck(mob, player, biomeHint);
        // Pauses instead of clearing, so the commission data keeps its state for a later resume.
        data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
        mob.setFollowEnabled(true);
        teleportBackToPlayer(server);
    }

    // ── Virtual expedition routing ──────────────────────────────────────────

    /**
     * Checks whether the commission target requires a virtual expedition rather
     * than local gathering: either it lies in a different dimension, or
     * ResourceLocator marks it as a virtual-only gather.
     *
     * @return true if a virtual expedition was started; caller should abort setup
     */
    private boolean tryEnterVirtualMode() {
        MinecraftServer server = mob.level().getServer();
        if (server == null || !(mob.level() instanceof ServerLevel sl)) return false;

        CompanionData data = CompanionData.of(mob);
        String keyword = data.getCommissionTarget();
        if (keyword == null) return false;

        // Either test is enough on its own. The dimension test is checked against the companion's
        // current level.
        boolean needsVirtual = ResourceLocator.requiresDifferentDimension(keyword, "gather", sl)
            || ResourceLocator.requiresVirtualGather(keyword);

        if (!needsVirtual) return false;

        enterVirtualMode(data, server, keyword);
        return true;
    }

    private void enterVirtualMode(CompanionData data, MinecraftServer server, String keyword) {
        int[] range = ResourceLocator.getVirtualWaitTicks(keyword, "gather");
        // The wait is drawn from range[0] inclusive to range[1] exclusive, so a range of {100,
        // 300} yields 100 to 299 ticks. It is added to the current overworld game time to give the
        // return time.
        long wait = range[0] + random.nextInt(range[1] - range[0]);
        VirtualExpedition.depart(mob, data, server, server.overworld().getGameTime() + wait);
        ZallaBex.LOGGER.info("[Commission] virtual gather started for '{}', wait {} ticks", keyword, wait);
    }

    // ── Progress milestones ─────────────────────────────────────────────────

    private void checkProgressMilestone(CompanionData data, MinecraftServer server) {
        int quota = data.getCommissionQuota();
        // Guards the division below against a zero or negative quota.
        if (quota <= 0) return;
        int collected = data.getCommissionCollected();
        // Example: with a quota of 64 and 20 collected, percent is 31, which rounds down to the 25
        // milestone. 100 is left to completion.
        int percent = (collected * 100) / quota;
        int nearest = (percent / 25) * 25;
        if (nearest <= lastMilestonePercent || nearest >= 100) return;

        long now = System.currentTimeMillis();
        // The milestone is recorded before the random roll, so a missed 70% roll skips that
        // milestone for the rest of the run. The cooldown restarts only when an event actually
        // fires.
        if (now - lastProgressFireMs < PROGRESS_COOLDOWN_MS) return;
        lastMilestonePercent = nearest;
        if (random.nextFloat() > PROGRESS_FIRE_CHANCE) return;
        lastProgressFireMs = now;

        ServerPlayer player = findPlayer(server);
        if (player != null) WorldEventListener.fireCommissionProgress(mob, player);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @Nullable
    private ServerPlayer findPlayer(MinecraftServer server) {
        return mob.ownerPlayer();
    }

    private void teleportBackToPlayer(MinecraftServer server) {
        ServerPlayer player = findPlayer(server);
        // Summoning needs both the owner player and the owner id; without them the companion stays
        // where it is.
        if (player != null && mob.ownerId() != null) {
            CompanionPresence.summonFor(mob.ownerId(), player);
        }
    }

    /**
     * Ubiquitous targets skip the start-up scan and relocation, and are never marked unreachable
     * after empty scans.
     */
    private boolean isUbiquitousTarget() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        String keyword = CompanionData.of(mob).getCommissionTarget();
        return keyword != null && ResourceLocator.isUbiquitous(keyword);
    }

    /**
     * Ask ResourceLocator for a fresh location and move there: clears an
     * underground spot for targets below Y 0, otherwise teleports to the surface.
     *
     * @return true if relocation happened, false if ResourceLocator found nothing
     */
    private boolean smartRelocate() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(mob);
        String keyword = data.getCommissionTarget();
        if (keyword == null) return false;

        ServerLevel level = (ServerLevel) mob.level();
        // The first relocation starts from the recorded task site when there is one; later ones
        // start from the current position.
        BlockPos origin = relocateCount == 0 && data.getCommissionTaskSite() != null
            ? data.getCommissionTaskSite()
            : mob.blockPosition();

        BlockPos target = ResourceLocator.locate(keyword, "gather", level, origin, relocateCount);
        // Incremented even when nothing is found, so the next call passes a higher attempt index.
        relocateCount++;

        if (target != null) {
            // Targets below Y 0 get an underground spot cleared for the companion; the others use
            // a surface teleport. Chunk tickets are refreshed right after because the position
            // changed.
            if (target.getY() < 0) ResourceLocator.clearUnderground(level, mob, target);
            else ResourceLocator.teleportSurface(level, mob, target);
            CompanionChunkLoader.updateChunkTickets(mob);
            ZallaBex.LOGGER.info("[Commission] gather smart-relocated to {} (relocate #{})",
                mob.blockPosition(), relocateCount);
            roamTarget = null;
            // Clearing roamTarget and the cooldown makes the next tick scan at the new spot.
            scanCooldown = 0;
            return true;
        }

        ZallaBex.LOGGER.info("[Commission] ResourceLocator returned null for gather:{}", keyword);
        return false;
    }

    private void microRoam() {
        // A roam leg in progress is left alone until navigation finishes.
        if (roamTarget != null && !mob.getNavigation().isDone()) return;
        // A new leg is chosen when there is none or the companion is within 5 blocks of the old
        // one. Example: angle 0 and distance 20 give a point 20 blocks along +x, at the heightmap
        // surface that ignores leaves.
        if (roamTarget == null || mob.blockPosition().closerThan(roamTarget, 5.0)) {
            double angle = random.nextDouble() * 2 * Math.PI;
            int dist = MICRO_ROAM_STEP + random.nextInt(MICRO_ROAM_STEP);
            int x = mob.blockPosition().getX() + (int)(Math.cos(angle) * dist);
            int z = mob.blockPosition().getZ() + (int)(Math.sin(angle) * dist);
            int y = mob.level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            roamTarget = new BlockPos(x, y, z);
        }
        // If navigation finished but the companion is still more than 5 blocks from the kept leg,
        // the same leg is tried again.
        if (roamTarget != null && mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(
                roamTarget.getX() + 0.5, roamTarget.getY(), roamTarget.getZ() + 0.5, MOVE_SPEED);
        }
    }

    private void drawBestPickaxe() {
        // The main hand is saved before any check, so restoreTool has the original item, but that
        // item is put back only when a pickaxe was actually drawn.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        ItemStack best = ItemStack.EMPTY;
        int bestRank = -1;
        // Search inventory slots 4..40 for the highest-tier pickaxe; the first one wins a tie
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof PickaxeItem) {
                int rank = pickaxeRank(stack);
                if (rank > bestRank) {
                    best = stack;
                    bestRank = rank;
                }
            }
        }
        if (!best.isEmpty()) {
            mob.drawToMainHand(best);
            toolDrawn = true;
        }
    }

    private int pickaxeRank(ItemStack stack) {
        // Checks from the hardest block down: a pickaxe that can harvest obsidian ranks 3, and one
        // that cannot harvest iron ore ranks 0.
        if (stack.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())) return 3;
        if (stack.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())) return 2;
        if (stack.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState())) return 1;
        return 0;
    }

    private void restoreTool() {
        if (toolDrawn) {
            // Puts the saved copy back in the main hand, then resets the state so a second call
            // does nothing.
            mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
            savedMainhand = ItemStack.EMPTY;
            toolDrawn = false;
        }
    }
}
