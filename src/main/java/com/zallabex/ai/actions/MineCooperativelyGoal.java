package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.building.BuildGuard;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.perception.ThreatSense;
import com.zallabex.perception.WorldEventListener;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * MINE verb: the companion works the player's orders.
 *
 * The order comes from the pending action's param and picks one of two modes:
 *   - counted order -> work around a fixed site, find, reach, see, mine, absorb the
 *     drops, repeat, finish when the count is mined.
 *   - bare category -> follow mode, the scan is centred on the player.
 *
 * Blocks hidden behind stone can be reached by tunnelling when the target is an ore.
 */
public class MineCooperativelyGoal extends AbstractActionGoal {

    /** Half-size of the scanned cube around the scan centre. */
    private static final int SCAN_RADIUS_FROM_PLAYER = 15;

    /** Mining ticks for a block at dig speed 1. */
    private static final int BASE_MINE_TICKS = 20;
    /** A very good tool still leaves time between strokes. */
    private static final int MIN_MINE_TICKS = 4;
    private static final int RESCAN_INTERVAL_TICKS = 10;

    private static final double APPROACH_DIST_SQR = 9.0; // 3 blocks
    private static final double MOVE_SPEED = 1.0;
    /** Radius of the drops search around the block that has just been broken. */
    private static final double AUTO_PICKUP_RADIUS = 3.0;
    /** In follow mode the companion walks back to the player beyond this distance. */
    private static final double PLAYER_FOLLOW_DIST_SQR = 9.0;
    /** Radius around the player in which a hostile interrupts mining for DEFEND. */
    private static final double PROACTIVE_DEFEND_RADIUS = 8.0;
    private static final int PROACTIVE_SCAN_INTERVAL_TICKS = 20;
    private static final int PROACTIVE_DEFEND_DURATION_TICKS = 300;
    /** Ticks with a finished path but the target still out of reach before giving up on it. */
    private static final int APPROACH_TIMEOUT_TICKS = 20;
    /** Cap on the blacklist of unreachable blocks. */
    private static final int UNREACHABLE_LIMIT = 200;
    /** Empty scans in canStartAction before the order is dropped. */
    private static final int EMPTY_SCAN_GIVE_UP = 100;
    /** Empty scans while running before the order finishes (counted / follow mode). */
    private static final int IDLE_SCANS_COUNTED = 5;
    private static final int IDLE_SCANS_OPEN = 20;
    /** Targets in a row that could not be reached before the order finishes. */
    private static final int MISS_LIMIT = 12;
    /** Ticks without sight of the chosen block before it is given up. */
    private static final int BLIND_TICKS = 20;
    /** Home-zone rejections in a row before the order is handed off. */
    private static final int HOME_ZONE_REDIRECT_SCANS = 3;
    /** Quota of a gather commission when the order had no count. */
    private static final int HOME_ZONE_GATHER_QUOTA = 16;
    /** Blocks dug on the way to one ore before tunnelling stops. */
    private static final int TUNNEL_MAX_BLOCKS = 24;
    /** Ticks to step into a dug tunnel cell before the target is given up. */
    private static final int TUNNEL_ADVANCE_TIMEOUT_TICKS = 40;
    /** Downward reach of the scan for ores. */
    private static final int ORE_SCAN_VERTICAL_DOWN = 8;
    /** Horizontal distance from the blacklist anchor that clears the blacklist. */
    private static final int BLACKLIST_REFRESH_DISTANCE = 2;
    /** Age after which the blacklist is cleared. */
    private static final long BLACKLIST_MAX_AGE_TICKS = 300L;
    private static final int MOB_REACH_HORIZONTAL = 8;
    /**
     * 8 squared, 64.
     */
    private static final int MOB_REACH_HORIZONTAL_SQR = MOB_REACH_HORIZONTAL * MOB_REACH_HORIZONTAL;
    private static final int MOB_REACH_VERTICAL_UP = 6;
    private static final int MOB_REACH_VERTICAL_DOWN = 3;
    /** Highest a block centre may be above the mob to be mined in place. */
    private static final double MAX_MINE_REACH_UP = 8.0;
    /** Weight of the vertical distance in the target score. */
    private static final double Y_WEIGHT = 4.0;

    /** Added cost for a log that sits on another log, so trunks are taken from the bottom. */
    private static final double TRUNK_INTERNAL_PENALTY = 100.0;

    private BlockPos currentTarget;
    private int blocksMined;
    private int miningTicks;
    private int sinceRescan;
    private int approachFailedTicks;
    /** Scans in a row in canStartAction that found nothing. */
    private int emptyScans;
    /** Blocks that could not be reached; skipped by the scan until the blacklist is refreshed. */
    private final Set<BlockPos> unreachable = new HashSet<>();
    /** Position of the companion when the first block was blacklisted. */
    private BlockPos blacklistAnchor;
    private long blacklistAnchorTick;
    /** Category of the current order, reported when mining ends. */
    private String observedCategory;
    /** The order of the pending action and the moment it was issued. */
    private MineOrder order;
    private long orderStartedAt;
    private int orderBase;
    /** Centre of the work on a counted order; {@code null} in follow mode. */
    private BlockPos site;
    private int idleScans;
    private int misses;
    private int blindTicks;
    /** The last scan found matches only inside the home zone. */
    private boolean lastScanHomeZone;
    /** Main hand held before mining, restored on stop. */
    private ItemStack savedMainhand = ItemStack.EMPTY;
    /** Block whose break progress is currently shown to clients. */
    private BlockPos progressTarget;
    /** Block that is being dug out on the way to {@link #currentTarget} (see {@link #startTunnelStep}). */
    private BlockPos tunnelTarget;
    /** The ore the tunnel is leading to. */
    private BlockPos tunnelGoal;
    private int tunnelBlocksDug;
    /** Cell the companion steps into after a tunnel step is clear. */
    private BlockPos tunnelAdvance;
    private int tunnelAdvanceTicks;
    private static final int TREE_LEAVES_SCAN_HEIGHT = 16;

    public MineCooperativelyGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.MINE;
    }

    @Override
    protected boolean ignoreVerticalForDistance() {
        return true;
    }

    @Override
    protected double maxPlayerDistance() {
        return 32.0;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction pa = mob.getPendingAction();
        // The order is parsed again on every call. Site is cleared, so a counted order scans
        // around the companion's current position. A target found here is kept for start and tick.
        order = pa != null ? MineOrder.parse(pa.param()) : null;
        site = null;
        currentTarget = findMatchingBlock();
        if (currentTarget != null) {
            emptyScans = 0;
            return true;
        }
        emptyScans++;
        // The redirect is tried from the third empty scan on, and only while the last scan was
        // rejected by the home zone. If it declines, for example because a commission exists, the
        // normal give-up count goes on.
        if (lastScanHomeZone && emptyScans >= HOME_ZONE_REDIRECT_SCANS && redirectToGatherCommission())
            return false;
        if (emptyScans >= EMPTY_SCAN_GIVE_UP) {
            // Reset so the next order gets its own 100 scans.
            emptyScans = 0;
            String what = order != null ? order.category() : "blocks";
            ZallaBex.LOGGER.info("[Mine] give up: no reachable '{}' after repeated scans", what);
            mob.setPendingAction(null);
            reportNothingInReach(what);
        }
        return false;
    }

    /** Tells the companion's brain that nothing of the category could be reached. */
    private void reportNothingInReach(String what) {
        // Reports go only to a server-side player target.
        if (!(target instanceof ServerPlayer sp))
            return;
        WorldEventListener.fireCraftResult(mob, sp, "mine_failed_unreachable",
                "You went to mine " + what + ", but none of it is in sight within your reach"
                + " from where you stand: it may be buried," +
                " behind walls, or just too far. The task is cancelled.");
    }

    /** Takes the order of the pending action for work. */
    private void takeOrder(PendingAction pa) {
        order = MineOrder.parse(pa.param());
        orderStartedAt = pa.startedAt();
        // The count of this order is measured from here, because blocksMined can carry over from
        // an earlier order of the same category.
        orderBase = blocksMined;
        observedCategory = order != null ? order.category() : null;
        // The site is fixed where the companion stands when the order is taken, and stays there
        // for the whole order.
        site = order != null && order.counted() ? mob.blockPosition() : null;
        idleScans = 0;
        misses = 0;
        blindTicks = 0;
    }

    /** Ends the order; reports failure when nothing was mined. */
    private void finish(String why) {
        ZallaBex.LOGGER.info("[Mine] finished: {} (mined {} {})", why, blocksMined, observedCategory);
        mob.setPendingAction(null);
        // The failure report depends on the total in blocksMined, which may include blocks from an
        // earlier order of the same category.
        if (blocksMined <= 0)
            reportNothingInReach(observedCategory != null ? observedCategory : "blocks");
    }

    /** Counts a miss and finishes the order once the limit is reached. */
    private boolean noteMiss() {
        // misses is reset to 0 by every block actually broken, so only unbroken targets in a row
        // count.
        if (++misses < MISS_LIMIT)
            return false;
        finish("could not get at " + misses + " targets in a row");
        return true;
    }

    /** The goal ends the order itself (see {@link #finish}). */
    @Override
    protected boolean canContinueAction() {
        return true;
    }

    @Override
    public void start() {
        blocksMined = 0;
        miningTicks = 0;
        sinceRescan = 0;
        approachFailedTicks = 0;
        unreachable.clear();
        blacklistAnchor = null;
        blacklistAnchorTick = 0L;
        tunnelTarget = null;
        tunnelGoal = null;
        tunnelBlocksDug = 0;
        tunnelAdvance = null;
        tunnelAdvanceTicks = 0;
        PendingAction start = mob.getPendingAction();
        if (start != null) {
            takeOrder(start);
        } else {
            order = null;
            observedCategory = null;
            site = null;
        }
        if (currentTarget != null) {
            // The tool is only drawn if canStartAction found a target.
            drawBestTool(mob.level().getBlockState(currentTarget));
        }
    }

    @Override
    protected void onStop() {
        clearBlockProgress(progressTarget);
        mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
        savedMainhand = ItemStack.EMPTY;
        reportMined(blocksMined, observedCategory);
    }

    /** Posts how many blocks of the category were mined; nothing is posted for zero. */
    private void reportMined(int count, String category) {
        // Nothing is posted for zero blocks or an unknown category.
        if (count <= 0 || category == null)
            return;
        Models.EventLog log = new Models.EventLog();
        log.kind = "mine_resolved";
        log.blocksMined = count;
        log.blockCategory = category;
        Brain.postEventLog(mob.ownerId(), log);
    }

    /**
     * All matching trees nearby lie in the home zone: the order is turned into a gather
     * commission so the wood is collected further away.
     */
    private boolean redirectToGatherCommission() {
        MinecraftServer server = mob.level().getServer();
        if (server == null)
            return false;
        CompanionData data = CompanionData.of(mob);
        // An existing commission is never replaced; the redirect declines instead.
        if (data.hasCommission())
            return false;
        String category = order != null ? order.category() : "tree";
        // A counted order keeps its number; otherwise the quota is 16.
        int quota = order != null && order.counted() ? order.count() : HOME_ZONE_GATHER_QUOTA;
        data.startCommission("gather", category, quota, mob.blockPosition(),
                mob.level().dimension().location(), server.overworld().getGameTime());
        mob.setFollowEnabled(false);
        mob.setPendingAction(null);
        ZallaBex.LOGGER.info("[Mine->Gather] home zone redirect: category={} quota={}", category, quota);
        if (target instanceof ServerPlayer sp) {
            WorldEventListener.fireCraftResult(mob, sp, "mine_redirected_home_zone",
                    "You were asked to chop " + category + " but all nearby trees are within the home zone (near her bed). "
                    + "You decided to head further out to gather wood without disturbing the landscape around home.");
        }
        return true;
    }

    @Override
    public void tick() {
        if (target == null)
            return;
        // A hostile near the player: remember what is left to mine and switch to DEFEND.
        if (observedCategory != null && mob.level().getGameTime() % PROACTIVE_SCAN_INTERVAL_TICKS == 0
                && hasNearbyHostile()) {
            mob.setInterruptedMineCategory(
                    order != null ? order.remaining(blocksMined - orderBase) : observedCategory);
            long now = mob.level().getGameTime();
            mob.setPendingAction(PendingAction.of(ActionVerb.DEFEND, null, now, PROACTIVE_DEFEND_DURATION_TICKS));
            return;
        }
        // A new MINE order arrived while running.
        PendingAction liveAction = mob.getPendingAction();
        // A different startedAt marks a new order, even when its verb or param match the old one.
        if (liveAction != null && liveAction.startedAt() != orderStartedAt) {
            String category = observedCategory;
            MineOrder next = MineOrder.parse(liveAction.param());
            // A change of category posts the blocks mined so far and starts the count again; the
            // same category keeps the count.
            if (next == null || !next.category().equals(category)) {
                reportMined(blocksMined, category);
                blocksMined = 0;
            }
            takeOrder(liveAction);
            // Same category: the current target and tunnel are kept. Otherwise they are dropped,
            // and setting sinceRescan to the interval makes the next idle tick rescan at once.
            if (observedCategory == null || !observedCategory.equals(category)) {
                clearBlockProgress(progressTarget);
                currentTarget = null;
                tunnelTarget = null;
                tunnelAdvance = null;
                sinceRescan = RESCAN_INTERVAL_TICKS;
            }
        }
        if (tunnelTarget != null) {
            tickTunnelDig();
            return;
        }
        if (tunnelAdvance != null) {
            tickTunnelAdvance();
            return;
        }
        if (currentTarget == null) {
            // While idle, the area is rescanned every 10 ticks.
            if (++sinceRescan < RESCAN_INTERVAL_TICKS)
                return;
            sinceRescan = 0;
            currentTarget = findMatchingBlock();
            if (currentTarget == null) {
                boolean counted = order != null && order.counted();
                // Empty scans come 10 ticks apart, so a counted order ends after about 50 idle
                // ticks and follow mode after about 200.
                if (++idleScans >= (counted ? IDLE_SCANS_COUNTED : IDLE_SCANS_OPEN)) {
                    finish("nothing left in sight");
                    return;
                }
                if (counted)
                    return;
                // Follow mode: keep close to the player while nothing is in sight.
                double dx = target.getX() - mob.getX();
                double dy = target.getY() - mob.getY();
                double dz = target.getZ() - mob.getZ();
                if (dx * dx + dy * dy + dz * dz > PLAYER_FOLLOW_DIST_SQR) {
                    mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), MOVE_SPEED);
                }
                return;
            }
            idleScans = 0;
            blindTicks = 0;
            selectBestTool(mob.level().getBlockState(currentTarget));
        }
        double cx = currentTarget.getX() + 0.5;
        double cy = currentTarget.getY() + 0.5;
        double cz = currentTarget.getZ() + 0.5;
        double dx = cx - mob.getX();
        double dy = cy - mob.getY();
        double dz = cz - mob.getZ();
        double horizDistSqr = dx * dx + dz * dz;
        // In reach means at most 3 blocks horizontally, with the block centre at most 8 above and
        // 3 below the companion's feet.
        if (horizDistSqr > APPROACH_DIST_SQR || dy > MAX_MINE_REACH_UP || dy < -MOB_REACH_VERTICAL_DOWN) {
            // Out of reach: walk there, or tunnel towards an ore the path cannot reach.
            Path path = mob.getNavigation().createPath(navAnchorFor(currentTarget), 1);
            boolean isOreTarget = isOrePath(BuiltInRegistries.BLOCK.getKey(mob.level().getBlockState(currentTarget)
                    .getBlock()).getPath());
            boolean pathStarted;
            // An ore the path cannot reach is tunnelled to straight away instead of walked
            // towards.
            if (isOreTarget && (path == null || !path.canReach())) {
                pathStarted = false;
            } else {
                pathStarted = path != null && mob.getNavigation().moveTo(path, MOVE_SPEED);
            }
            miningTicks = 0;
            if (!pathStarted) {
                if (startTunnelStep())
                    return;
                blacklistColumn(currentTarget);
                currentTarget = null;
                approachFailedTicks = 0;
                sinceRescan = RESCAN_INTERVAL_TICKS;
                noteMiss();
                return;
            }
            // A finished path with the target still out of reach counts up. After 20 ticks a
            // tunnel step is tried, otherwise the target is blacklisted.
            if (mob.getNavigation().isDone()) {
                if (++approachFailedTicks >= APPROACH_TIMEOUT_TICKS) {
                    if (startTunnelStep()) {
                        approachFailedTicks = 0;
                        return;
                    }
                    blacklistColumn(currentTarget);
                    currentTarget = null;
                    approachFailedTicks = 0;
                    sinceRescan = RESCAN_INTERVAL_TICKS;
                    noteMiss();
                }
            } else {
                approachFailedTicks = 0;
            }
            return;
        }
        approachFailedTicks = 0;
        if (!canSee(currentTarget)) {
            // Only the first blind tick resets progress and tries a tunnel step or a stand on top;
            // the rest wait out the 20 ticks.
            if (blindTicks == 0) {
                miningTicks = 0;
                clearBlockProgress(progressTarget);
                if (startTunnelStep())
                    return;
                // Try standing on top of the block when the cell above it is open.
                BlockPos hit = currentTarget.above();
                if (!mob.level().getBlockState(hit).isSolidRender(mob.level(), hit)) {
                    mob.getNavigation().moveTo(cx, hit.getY(), cz, MOVE_SPEED);
                }
            }
            if (++blindTicks < BLIND_TICKS)
                return;
            blindTicks = 0;
            blacklistColumn(currentTarget);
            currentTarget = null;
            sinceRescan = RESCAN_INTERVAL_TICKS;
            noteMiss();
            return;
        }
        blindTicks = 0;
        // The build guard is asked once per block, before its first mining tick. A refused block
        // is blacklisted without setting the anchor or counting a miss, and while no anchor is set
        // the blacklist is not refreshed.
        if (miningTicks == 0 && mob.level() instanceof ServerLevel sl
                && BuildGuard.refuses(sl, currentTarget, "mine")) {
            unreachable.add(currentTarget);
            currentTarget = null;
            sinceRescan = RESCAN_INTERVAL_TICKS;
            return;
        }
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(cx, cy, cz);
        // Swings every 5 ticks, starting on the first one.
        if (miningTicks % 5 == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
        }
        miningTicks++;
        // Recomputed every tick, so a tool change takes effect at once.
        int needed = computeMiningTicks(mob.level().getBlockState(currentTarget));
        sendBlockProgress(currentTarget, miningTicks, needed);
        if (miningTicks < needed)
            return;
        BlockPos fin = currentTarget;
        clearBlockProgress(fin);
        BlockState finState = mob.level().getBlockState(fin);
        boolean broke = false;
        String finPath = null;
        // Air and unbreakable blocks (destroy speed below 0) are not broken and not counted.
        if (!finState.isAir() && finState.getDestroySpeed(mob.level(), fin) >= 0) {
            ResourceLocation brokenId = BuiltInRegistries.BLOCK.getKey(finState.getBlock());
            finPath = brokenId.getPath();
            // Block entity and tool are read before destroyBlock removes the block. The drops are
            // produced with them, since destroyBlock is told not to drop.
            BlockEntity fracEntity = mob.level().getBlockEntity(fin);
            ItemStack fracTool = mob.getItemBySlot(EquipmentSlot.MAINHAND);
            if (mob.level().destroyBlock(fin, false, mob)) {
                Block.dropResources(finState, mob.level(), fin, fracEntity, mob, fracTool);
                blocksMined++;
                misses = 0;
                absorbNearbyDrops(fin);
                broke = true;
            }
        }
        miningTicks = 0;
        if (broke) {
            // Continue up the same trunk.
            BlockPos above = fin.above();
            BlockState aboveState = mob.level().getBlockState(above);
            // Keeps climbing the trunk while the log above matches the tree category, but not when
            // the companion stands in the cell just broken.
            if (BlockKeywordMatcher.isTreeCategory(observedCategory) && aboveState.is(BlockTags.LOGS)
                    && BlockKeywordMatcher.matches(observedCategory,
                    BuiltInRegistries.BLOCK.getKey(aboveState.getBlock())) && !mob.blockPosition().equals(fin)) {
                currentTarget = above;
                selectBestTool(aboveState);
                return;
            }
            // Follow the ore vein.
            if (isOrePath(finPath)) {
                BlockPos vein = findVeinNeighbor(fin);
                if (vein != null) {
                    currentTarget = vein;
                    selectBestTool(mob.level().getBlockState(vein));
                    return;
                }
            }
        }
        currentTarget = null;
        // The next rescan comes after 4 ticks instead of 10.
        sinceRescan = 6;
        // Only blocks mined since this order was taken count towards its number.
        if (order != null && order.counted() && blocksMined - orderBase >= order.count()) {
            finish("count reached");
        }
    }

    /** Whether the companion's eyes see the block (see {@link BlockSight}). */
    private boolean canSee(BlockPos pos) {
        return BlockSight.visibleFrom(BlockReach.cells(mob.level()),
                mob.getX(), mob.getEyeY(), mob.getZ(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /** Shows the break progress of the block to clients. */
    private void sendBlockProgress(BlockPos pos, int ticks, int total) {
        if (mob.level() instanceof ServerLevel sl) {
            // The stage runs 0 to 9 and is clamped, since the last tick gives exactly 10. With 20
            // needed ticks, tick 15 gives stage 7 and tick 20 gives 10, shown as 9.
            int stage = (int) ((ticks / (float) total) * 10.0f);
            if (stage > 9)
                stage = 9;
            sl.destroyBlockProgress(mob.getId(), pos, stage);
            progressTarget = pos;
        }
    }

    /** Clears the shown break progress of the block. */
    private void clearBlockProgress(BlockPos pos) {
        if (pos != null && mob.level() instanceof ServerLevel sl) {
            sl.destroyBlockProgress(mob.getId(), pos, -1);
        }
        // progressTarget is forgotten only when this same block is cleared.
        if (pos != null && pos.equals(progressTarget))
            progressTarget = null;
    }

    /** Remembers the main hand and equips the best tool for the target block. */
    private void drawBestTool(BlockState targetState) {
        // Taken only once per run, in start, and put back in onStop.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        selectBestTool(targetState);
    }

    /** Equips the fastest tool of the companion's inventory for this block. */
    private void selectBestTool(BlockState targetState) {
        MinecraftServer server = mob.level().getServer();
        if (server == null)
            return;
        CompanionInventory inv = CompanionData.of(mob).getInventory();

        ItemStack best = ItemStack.EMPTY;
        // A stack must be strictly faster than bare hands to be chosen. When none is, best stays
        // empty and is handed to drawToMainHand unless the hand is already empty.
        float bestSpeed = 1.0f;
        // Only slots 4 to 40 inclusive are searched.
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.isEmpty())
                continue;
            float eff = effectiveDigSpeed(stack, targetState);
            if (eff > bestSpeed) {
                bestSpeed = eff;
                best = stack;
            }
        }

        if (!ItemStack.isSameItem(mob.getItemBySlot(EquipmentSlot.MAINHAND), best)) {
            mob.drawToMainHand(best);
        }
    }

    /** Ticks needed to break the block with the held item. */
    private int computeMiningTicks(BlockState state) {
        ItemStack held = mob.getItemBySlot(EquipmentSlot.MAINHAND);
        float speed = effectiveDigSpeed(held, state);
        if (speed <= 0f)
            speed = 1.0f;
        // The floor keeps even a very fast tool at 4 ticks. Speed 2 gives 20 / 2 = 10 ticks, and
        // speed 8 gives 2 ticks, raised to 4.
        return Math.max(MIN_MINE_TICKS, (int) (BASE_MINE_TICKS / speed));
    }

    /** Dig speed of the stack on the block, with the Efficiency bonus. */
    private static float effectiveDigSpeed(ItemStack stack, BlockState state) {
        if (stack.isEmpty())
            return 1.0f;
        float speed = stack.getItem().getDestroySpeed(stack, state);
        // Efficiency only counts when the item already beats bare hands on this block. Speed 4
        // with level 2 becomes 4 + 2 * 2 + 1 = 9.
        if (speed > 1.0f) {
            int eff = enchantLevel(stack, Enchantments.EFFICIENCY);
            if (eff > 0)
                speed += eff * eff + 1;
        }
        return speed;
    }

    /** Level of the enchantment on the stack, 0 if absent. */
    private static int enchantLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        ItemEnchantments enchants = stack.getTagEnchantments();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchants.entrySet()) {
            if (entry.getKey().is(key))
                return entry.getIntValue();
        }
        return 0;
    }

    /** Pulls the drops around the broken block into the companion's inventory. */
    private int absorbNearbyDrops(BlockPos breakPos) {
        // The search box is the broken block grown by 3 on every side, 7 blocks wide.
        AABB box = new AABB(breakPos).inflate(AUTO_PICKUP_RADIUS);
        List<ItemEntity> items = mob.level().getEntitiesOfClass(ItemEntity.class, box, ie -> ie.isAlive()
                && !ie.getItem().isEmpty() && WhispersEntity.notPlayerDiscarded(ie));
        int absorbed = 0;
        for (ItemEntity ie : items) {
            if (PickupNearbyGoal.absorbItem(mob, ie, false) != null)
                absorbed++;
        }
        return absorbed;
    }

    private BlockPos findMatchingBlock() {
        if (order == null)
            return null;
        String keyword = order.category();
        refreshBlacklistIfStale();

        Level level = mob.level();
        BlockPos mobPos = mob.blockPosition();
        // A counted order works around its site, follow mode around the player.
        boolean counted = order.counted();
        // A counted order scans around its site, and around the companion before the site exists.
        // Follow mode scans around the player. The horizontal reach is measured from the site, or
        // from the companion in follow mode. The height window is always measured from the
        // companion.
        BlockPos center = !counted ? target.blockPosition() : (site != null ? site : mobPos);
        BlockPos reachFrom = counted ? center : mobPos;
        BlockSight.Cells cells = BlockReach.cells(level);

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int rawRegistryMatches = 0;
        int homeZoneRejected = 0;
        ServerPlayer homePlayer = target instanceof ServerPlayer sp ? sp : null;
        BuildGuard.Scope guard = level instanceof ServerLevel sl ? BuildGuard.at(sl) : null;
        boolean isTreeKeyword = BlockKeywordMatcher.isTreeCategory(keyword);
        // Ore orders look 8 blocks down instead of 3; upward the limit is 6 for every category.
        int downReach = BlockKeywordMatcher.isOreCategory(keyword) ? ORE_SCAN_VERTICAL_DOWN : MOB_REACH_VERTICAL_DOWN;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -SCAN_RADIUS_FROM_PLAYER; x <= SCAN_RADIUS_FROM_PLAYER; x++) {
            for (int y = -SCAN_RADIUS_FROM_PLAYER; y <= SCAN_RADIUS_FROM_PLAYER; y++) {
                for (int zz = -SCAN_RADIUS_FROM_PLAYER; zz <= SCAN_RADIUS_FROM_PLAYER; zz++) {
                    cursor.set(center.getX() + x, center.getY() + y, center.getZ() + zz);
                    BlockState state = level.getBlockState(cursor);

                    if (state.isAir())
                        continue;
                    if (state.getDestroySpeed(level, cursor) < 0)
                        continue;
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (BlockKeywordMatcher.matches(keyword, id)) {
                        rawRegistryMatches++;
                        /** A tree order collects trees, not every wooden block nearby. */
                        if (isTreeKeyword && !isPartOfNaturalTree(level, cursor))
                            continue;
                        if (isTreeKeyword && homePlayer != null
                                && HomeZoneDetector.isInHomeZone(homePlayer, cursor)) {
                            homeZoneRejected++;
                            continue;
                        }
                        /** Trees next to player-made blocks are left alone above y 40. */
                        if (isTreeKeyword && cursor.getY() >= 40
                                && HumanMarkerDetector.hasNearbyMarkers(level, cursor))
                            continue;
                        if (BlockReach.isDeepSubmerged(level, cursor))
                            continue;
                        if (cursor.getY() - mobPos.getY() > MOB_REACH_VERTICAL_UP
                                || mobPos.getY() - cursor.getY() > downReach)
                            continue;
                        if (unreachable.contains(cursor))
                            continue;
                        int reachX = cursor.getX() - reachFrom.getX();
                        int reachZ = cursor.getZ() - reachFrom.getZ();
                        // The horizontal reach is 8 blocks (64 squared), well inside the 15-block
                        // scan cube. The block must also be exposed in the sight cells.
                        if (reachX * reachX + reachZ * reachZ > MOB_REACH_HORIZONTAL_SQR
                                || !BlockSight.exposed(cells, cursor.getX(), cursor.getY(), cursor.getZ()))
                            continue;
                        double ddx = cursor.getX() - mobPos.getX();
                        double ddy = cursor.getY() - mobPos.getY();
                        double ddz = cursor.getZ() - mobPos.getZ();
                        double tunkPenalty = 0.0;
                        if (isTreeKeyword && level.getBlockState(cursor.below()).is(BlockTags.LOGS))
                            tunkPenalty = TRUNK_INTERNAL_PENALTY;
                        // Height counts four times as much as horizontal distance. A block 3 away
                        // on the same level scores 9, one 2 above scores 16, and a log resting on
                        // another log gets 100 more, so a trunk is taken from its lowest log.
                        double score = ddx * ddx + ddy * ddy * Y_WEIGHT + ddz * ddz + tunkPenalty;
                        // The build guard is only asked about a block that would beat the current
                        // best. The strict comparison keeps the first of equal scores in scan
                        // order.
                        if (score < bestScore && (guard == null || guard.check(cursor) == null)) {
                            bestScore = score;
                            best = cursor.immutable();
                        }
                    }
                }
            }
        }
        // Set only when nothing was picked and at least one match was dropped for lying in the
        // home zone. canStartAction reads it to decide on the gather redirect.
        lastScanHomeZone = best == null && homeZoneRejected > 0 && rawRegistryMatches > 0;
        return best;
    }

    /** Closest ore of the same category touching the origin block. */
    private BlockPos findVeinNeighbor(BlockPos origin) {
        if (observedCategory == null)
            return null;
        Level level = mob.level();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // All 26 neighbours count, diagonals included; the one nearest the companion wins.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int zz = -1; zz <= 1; zz++) {
                    if (x == 0 && y == 0 && zz == 0)
                        continue;
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + zz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir() || state.getDestroySpeed(level, cursor) < 0)
                        continue;
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (isOrePath(id.getPath()) && BlockKeywordMatcher.matches(observedCategory, id)
                            && !unreachable.contains(cursor)) {
                        double d = cursor.distToCenterSqr(mob.position());
                        if (d < bestDistSqr) {
                            bestDistSqr = d;
                            best = cursor.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    private static boolean isOrePath(String path) {
        // Ores are recognised by registry path: a name ending in "_ore", or ancient_debris.
        return path != null && (path.endsWith("_ore") || path.equals("ancient_debris"));
    }

    /** Digs out the block in the way to {@link #currentTarget} (see {@link #startTunnelStep}). */
    private void tickTunnelDig() {
        BlockPos tp = tunnelTarget;
        BlockState state = mob.level().getBlockState(tp);
        // If the cell is already empty or unbreakable, the step ends without counting a dug block.
        if (state.isAir() || state.getDestroySpeed(mob.level(), tp) < 0) {
            tunnelTarget = null;
            miningTicks = 0;
            return;
        }
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(tp.getX() + 0.5, tp.getY() + 0.5, tp.getZ() + 0.5);
        if (miningTicks % 5 == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
        }
        miningTicks++;
        int needed = computeMiningTicks(state);
        sendBlockProgress(tp, miningTicks, needed);
        if (miningTicks < needed)
            return;

        clearBlockProgress(tp);
        miningTicks = 0;
        BlockEntity fracEntity = mob.level().getBlockEntity(tp);
        ItemStack fracTool = mob.getItemBySlot(EquipmentSlot.MAINHAND);
        // Only blocks actually broken count towards the 24-block tunnel cap. tunnelTarget is
        // cleared either way, so the next tick plans again.
        if (mob.level().destroyBlock(tp, false, mob)) {
            Block.dropResources(state, mob.level(), tp, fracEntity, mob, fracTool);
            absorbNearbyDrops(tp);
            tunnelBlocksDug++;
        }
        tunnelTarget = null;
    }

    /**
     * Plans the next tunnel step towards an ore target: digs the first blocking cell one
     * step ahead, or, when the way is clear, moves into that cell.
     *
     * @return {@code true} if a dig or move was started
     */
    private boolean startTunnelStep() {
        if (currentTarget == null)
            return false;
        Level level = mob.level();
        BlockState targetState = level.getBlockState(currentTarget);
        if (!isOrePath(BuiltInRegistries.BLOCK.getKey(targetState.getBlock()).getPath()))
            return false;
        // A new ore target restarts the tunnel budget.
        if (!currentTarget.equals(tunnelGoal)) {
            tunnelGoal = currentTarget.immutable();
            tunnelBlocksDug = 0;
        }
        if (tunnelBlocksDug >= TUNNEL_MAX_BLOCKS)
            return false;

        BlockPos pos = mob.blockPosition();
        int dx = currentTarget.getX() - pos.getX();
        int dy = currentTarget.getY() - pos.getY();
        int dz = currentTarget.getZ() - pos.getZ();
        Direction direction;
        // The longer horizontal axis decides the direction, and a tie goes to x: dx 3, dz -3 digs
        // east. Straight above or below, the companion's facing is used.
        if (dx != 0 && Math.abs(dx) >= Math.abs(dz)) {
            direction = dx > 0 ? Direction.EAST : Direction.WEST;
        } else if (dz != 0) {
            direction = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        } else {
            direction = mob.getDirection();
        }
        BlockPos ahead = pos.relative(direction);
        // Cells to clear: a step up, a step down, or a level corridor.
        BlockPos[] obstacles = dy > 0 ? new BlockPos[] { ahead.above(2), ahead.above() }
                : dy < 0 ? new BlockPos[] { ahead.above(), ahead, ahead.below() }
                        : new BlockPos[] { ahead.above(), ahead };
        // Only the first solid cell is dug per call; each dug cell takes its own step.
        for (BlockPos obstacle : obstacles) {
            BlockState st = level.getBlockState(obstacle);
            if (st.isAir())
                continue;
            // One guarded, non-diggable or fluid-touching cell aborts the whole step.
            if ((level instanceof ServerLevel sl2 && BuildGuard.check(sl2, obstacle) != null)
                    || !isTunnelDiggable(st, obstacle) || !fluidSafe(obstacle))
                return false;
            tunnelTarget = obstacle.immutable();
            selectBestTool(st);
            miningTicks = 0;
            return true;
        }
        if (dy > 0) {
            // A step up is only taken onto a block whose top face can be stood on.
            if (!level.getBlockState(ahead).isFaceSturdy(level, ahead, Direction.UP))
                return false;
            tunnelAdvance = ahead.above().immutable();
        } else {
            tunnelAdvance = (dy < 0 ? ahead.below() : ahead).immutable();
        }
        tunnelAdvanceTicks = 0;
        mob.getNavigation().moveTo(tunnelAdvance.getX() + 0.5, tunnelAdvance.getY(),
                tunnelAdvance.getZ() + 0.5, MOVE_SPEED);
        return true;
    }

    /** Moves into the tunnel cell; gives up on the target if it takes too long. */
    private void tickTunnelAdvance() {
        BlockPos feet = mob.blockPosition();
        // Arrival only compares x and z, so any height counts.
        if (feet.getX() == tunnelAdvance.getX() && feet.getZ() == tunnelAdvance.getZ()) {
            tunnelAdvance = null;
            tunnelAdvanceTicks = 0;
            return;
        }
        // After 40 ticks without arriving, the target is blacklisted and counts as a miss.
        if (++tunnelAdvanceTicks >= TUNNEL_ADVANCE_TIMEOUT_TICKS) {
            tunnelAdvance = null;
            tunnelAdvanceTicks = 0;
            if (currentTarget != null) {
                blacklistColumn(currentTarget);
                currentTarget = null;
                sinceRescan = RESCAN_INTERVAL_TICKS;
                noteMiss();
            }
            return;
        }
        mob.getLookControl()
                .setLookAt(tunnelAdvance.getX() + 0.5, tunnelAdvance.getY() + 1.0, tunnelAdvance.getZ() + 0.5);
        mob.getNavigation().moveTo(tunnelAdvance.getX() + 0.5, tunnelAdvance.getY(),
                tunnelAdvance.getZ() + 0.5, MOVE_SPEED);
    }

    /** Only natural stone, dirt, gravel and ores without block entities are dug through. */
    private boolean isTunnelDiggable(BlockState state, BlockPos pos) {
        if (state.getDestroySpeed(mob.level(), pos) < 0)
            return false;
        // Blocks with a block entity are never tunnelled through.
        if (mob.level().getBlockEntity(pos) != null)
            return false;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.CALCITE))
            return true;
        return isOrePath(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
    }

    /** No fluid in the cell or next to it. */
    private boolean fluidSafe(BlockPos pos) {
        if (!mob.level().getFluidState(pos).isEmpty())
            return false;
        // All six neighbours are checked, above and below included.
        for (Direction face : Direction.values()) {
            if (!mob.level().getFluidState(pos.relative(face)).isEmpty())
                return false;
        }
        return true;
    }

    /** A living hostile close to the player. */
    private boolean hasNearbyHostile() {
        AABB box = target.getBoundingBox().inflate(PROACTIVE_DEFEND_RADIUS);
        return !mob.level()
                .getEntitiesOfClass(Mob.class, box,
                        m -> m.isAlive() && ThreatSense.isHostile(m, target))
                .isEmpty();
    }

    /** Clears the blacklist once the companion moved away from its anchor or it grew old. */
    private void refreshBlacklistIfStale() {
        if (unreachable.isEmpty() || blacklistAnchor == null)
            return;
        BlockPos pos = mob.blockPosition();
        long now = mob.level().getGameTime();
        int dx = pos.getX() - blacklistAnchor.getX();
        int dz = pos.getZ() - blacklistAnchor.getZ();
        // Cleared once the companion is 2 or more blocks away horizontally from the anchor, or
        // after 300 ticks. One block diagonally (1 + 1 = 2, below 4) does not count as moved.
        int distSqr = dx * dx + dz * dz;
        long age = now - blacklistAnchorTick;
        boolean movedFar = distSqr >= BLACKLIST_REFRESH_DISTANCE * BLACKLIST_REFRESH_DISTANCE;
        boolean tooOld = age >= BLACKLIST_MAX_AGE_TICKS;
        if (!movedFar && !tooOld)
            return;
        unreachable.clear();
        blacklistAnchor = null;
    }

    /** Path target for a block: a floating block is approached from the ground below it. */
    private BlockPos navAnchorFor(BlockPos targetPos) {
        Level level = mob.level();
        // A block resting on something is its own path target. Otherwise the target goes down
        // through the air, at most 16 more cells. A block at y 70 with the ground block at y 64
        // gives y 65.
        if (!level.getBlockState(targetPos.below()).isAir())
            return targetPos;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(targetPos.getX(),
                targetPos.getY() - 1, targetPos.getZ());
        for (int i = 0; i < 16 && level.getBlockState(p.below()).isAir(); i++) {
            p.move(Direction.DOWN);
        }
        return p.immutable();
    }

    /**
     * Marks the failed block unreachable; for a log the whole trunk above it.
     *
     * @return how many blocks were added
     */
    private int blacklistColumn(BlockPos failedPos) {
        // At 200 entries nothing more is added. The anchor and its time are set by the first
        // entry.
        if (unreachable.size() >= UNREACHABLE_LIMIT)
            return 0;
        if (unreachable.isEmpty()) {
            blacklistAnchor = mob.blockPosition();
            blacklistAnchorTick = mob.level().getGameTime();
        }
        BlockState failedState = mob.level().getBlockState(failedPos);
        // A log blacklists up to 16 logs going up from it, so the scan does not pick the same
        // trunk again one block higher.
        if (!failedState.is(BlockTags.LOGS)) {
            return unreachable.add(failedPos) ? 1 : 0;
        }
        int added = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        cursor.set(failedPos);
        for (int i = 0; i < 16 && mob.level().getBlockState(cursor).is(BlockTags.LOGS);
                i++) {
            if (unreachable.add(cursor.immutable()))
                added++;
            if (unreachable.size() >= UNREACHABLE_LIMIT)
                break;
            cursor.move(Direction.UP);
        }
        return added;
    }

    /** A log belongs to a natural tree if leaves touch its trunk on the way up. */
    private boolean isPartOfNaturalTree(Level level, BlockPos logPos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        cursor.set(logPos);
        // Each log of the trunk, up to 16, is checked on its four sides and above. The walk stops
        // at the first cell that is not a log.
        for (int i = 0; i < TREE_LEAVES_SCAN_HEIGHT; i++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (level.getBlockState(cursor.relative(dir)).is(BlockTags.LEAVES))
                    return true;
            }
            if (level.getBlockState(cursor.above()).is(BlockTags.LEAVES))
                return true;
            cursor.move(Direction.UP);
            if (!level.getBlockState(cursor).is(BlockTags.LOGS))
                break;
        }
        return false;
    }
}
