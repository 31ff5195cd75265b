/*
 * Runs a farming job for the companion: each tick it finds the nearest mature crop, walks to it,
 * breaks it, gathers the drops and replants, or, when no crop is ripe and a seed is carried,
 * plants on bare farmland. canStartAction picks the first target, and tick then cycles through
 * cooldown, rescan, target check, approach and action. The counters and the list of crop names
 * live for one run, are reset in start() and are reported in onStop. Planting and replanting take
 * seeds from companion inventory slots 5 through 40.
 */
package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * FARM — scan for mature crops, navigate, harvest (break + auto-collect + replant),
 * and plant new crops on empty tilled farmland if matching seeds are available.
 */
public class FarmGoal extends AbstractActionGoal {

    /**
     * Scans cover 31 by 31 columns and 7 layers (dy from -3 to 3) around the mob, so each scan
     * reads 6727 block states.
     */
    private static final int SCAN_RADIUS = 15;
    /**
     * Squared distance, so 4.0 means the mob counts as arrived within 2 blocks of the target
     * block's center.
     */
    private static final double APPROACH_DIST_SQR = 4.0;
    private static final double MOVE_SPEED = 1.0;
    /**
     * Counts harvests plus fresh plantings only; replants made right after a harvest do not add to
     * this cap.
     */
    private static final int MAX_ACTIONS = 64;    // total harvest+plant actions per cycle
    private static final int HARVEST_COOLDOWN = 5; // ticks between harvests
    private static final int RESCAN_INTERVAL = 20; // ticks between crop re-scans when idle
    /**
     * With the 20-tick rescan gap, the third empty scan comes about 40 ticks after the first one,
     * and only then is the pending action cleared.
     */
    private static final int MAX_EMPTY_SCANS = 3;  // consecutive empty scans before stopping
    private static final double DROP_ABSORB_RADIUS = 3.0;

    /** Crop block → seed item mapping */
    private static final Map<Block, Item> CROP_SEED_MAP = Map.of(
        Blocks.WHEAT, Items.WHEAT_SEEDS,
        Blocks.CARROTS, Items.CARROT,
        Blocks.POTATOES, Items.POTATO,
        Blocks.BEETROOTS, Items.BEETROOT_SEEDS
    );

    /** Seed item → crop block reverse mapping */
    private static final Map<Item, Block> SEED_CROP_MAP = Map.of(
        Items.WHEAT_SEEDS, Blocks.WHEAT,
        Items.CARROT,      Blocks.CARROTS,
        Items.POTATO,      Blocks.POTATOES,
        Items.BEETROOT_SEEDS, Blocks.BEETROOTS
    );

    /**
     * Null means tick must scan before doing anything else; when planting, this is the air block
     * above the farmland, not the farmland itself.
     */
    private BlockPos currentTarget;      // crop to harvest or farmland to plant on
    /**
     * Reset to false whenever tick picks a new target, so each target gets its own approach.
     */
    private boolean arrived;
    private boolean isPlanting;          // true = planting seeds, false = harvesting
    private int cropsHarvested;
    private int cropsReplanted;
    private int cropsPlanted;
    /**
     * Gates all of tick: while above zero, tick only counts it down and returns.
     */
    private int cooldownTicks;
    /**
     * Counts down only while there is no target, so it spaces out idle rescans without slowing a
     * walk that is under way.
     */
    private int scanCooldown;
    private int emptyScans;
    /**
     * One entry per harvest, duplicates included; onStop removes the duplicates.
     */
    private final List<String> harvestedTypes = new ArrayList<>();

    public FarmGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.FARM;
    }

    @Override
    protected double maxPlayerDistance() {
        return 32.0;
    }

    @Override
    protected boolean ignoreVerticalForDistance() {
        return true;
    }

    /**
     * Harvesting comes first, and the farmland scan runs only when a seed is carried, so a
     * companion with no seeds never plants.
     */
    @Override
    protected boolean canStartAction() {
        // Prefer harvesting mature crops
        currentTarget = findMatureCrop();
        if (currentTarget != null) {
            isPlanting = false;
            return true;
        }

        // If no crops to harvest, try planting on empty farmland with available seeds
        if (hasAnySeed()) {
            currentTarget = findPlantableFarmland();
            if (currentTarget != null) {
                isPlanting = true;
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean canContinueAction() {
        // For example, 40 harvests plus 24 plantings reach the cap of 64 and stop the run.
        return cropsHarvested + cropsPlanted < MAX_ACTIONS;
    }

    /**
     * currentTarget is left as set by canStartAction, so the first tick can act on that target
     * without scanning again.
     */
    @Override
    public void start() {
        arrived = false;
        isPlanting = false;
        cropsHarvested = 0;
        cropsReplanted = 0;
        cropsPlanted = 0;
        cooldownTicks = 0;
        scanCooldown = 0;
        emptyScans = 0;
        harvestedTypes.clear();
    }

    @Override
    protected void onStop() {
        // A run that neither harvested nor planted posts no event; replants can only follow
        // harvests, so they cannot happen on their own.
        if (cropsHarvested <= 0 && cropsPlanted <= 0) return;
        var log = new Models.EventLog();
        log.kind = "farm_resolved";
        log.cropsHarvested = cropsHarvested;
        log.cropsReplanted = cropsReplanted;
        log.cropsPlanted = cropsPlanted;
        // Duplicates are removed while order is kept, e.g. wheat, wheat, carrots is sent as wheat,
        // carrots.
        log.cropTypes = harvestedTypes.stream().distinct().toArray(String[]::new);
        Brain.postEventLog(mob.ownerId(), log);
    }

    @Override
    public void tick() {
        if (target == null) return;

        // Checked before the rescan, so after each action there are 5 idle ticks before anything
        // else happens.
        if (cooldownTicks > 0) {
            cooldownTicks--;
            return;
        }

        // Re-scan for work if we don't have a target
        if (currentTarget == null) {
            if (scanCooldown > 0) {
                scanCooldown--;
                return;
            }
            // Try harvest first, then plant
            currentTarget = findMatureCrop();
            if (currentTarget != null) {
                isPlanting = false;
            } else if (hasAnySeed()) {
                currentTarget = findPlantableFarmland();
                isPlanting = currentTarget != null;
            }

            // Set even when a target is found; because it counts down only while there is no
            // target, each target found here is followed by the 5-tick cooldown and then up to 20
            // more ticks before the next scan.
            scanCooldown = RESCAN_INTERVAL;
            if (currentTarget == null) {
                emptyScans++;
                // Clears the pending action once three scans in a row have found nothing.
                if (emptyScans >= MAX_EMPTY_SCANS) {
                    mob.setPendingAction(null);
                }
                return;
            }
            // Any success resets the empty-scan streak, so only consecutive empty scans count
            // toward stopping.
            emptyScans = 0;
            arrived = false;
        }

        // Validate target still fits the expected state
        if (isPlanting) {
            // The world may change during the walk, so the target is checked again each tick;
            // clearing it makes the next tick rescan rather than act on a changed block.
            if (!mob.level().getBlockState(currentTarget).isAir()
                || !(mob.level().getBlockState(currentTarget.below()).getBlock() instanceof FarmBlock)) {
                currentTarget = null;
                return;
            }
        } else {
            BlockState state = mob.level().getBlockState(currentTarget);
            // A crop that was already picked, trampled or replaced no longer passes here and is
            // dropped.
            if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
                currentTarget = null;
                return;
            }
        }

        // Move toward target
        if (!arrived) {
            // Measures full 3D distance from the mob to the target block's center, e.g. 1.5 blocks
            // across and 0.5 down gives 2.25 + 0.25 = 2.5, which is within 4.0.
            double dx = currentTarget.getX() + 0.5 - mob.getX();
            double dy = currentTarget.getY() + 0.5 - mob.getY();
            double dz = currentTarget.getZ() + 0.5 - mob.getZ();
            if (dx * dx + dy * dy + dz * dz <= APPROACH_DIST_SQR) {
                arrived = true;
                mob.getNavigation().stop();
            } else {
                // A new path is asked for only when navigation has finished, so the route is not
                // rebuilt every tick; an unreachable target is dropped and a new one is scanned
                // for.
                if (mob.getNavigation().isDone()) {
                    Path path = mob.getNavigation().createPath(currentTarget, 1);
                    if (path == null || !mob.getNavigation().moveTo(path, MOVE_SPEED)) {
                        currentTarget = null;
                        return;
                    }
                }
                // Keep navigating — do NOT fall through to harvest
                return;
            }
        }

        mob.getLookControl().setLookAt(
            currentTarget.getX() + 0.5,
            currentTarget.getY() + 0.5,
            currentTarget.getZ() + 0.5
        );

        // Execute the action
        mob.swing(InteractionHand.MAIN_HAND);

        if (isPlanting) {
            plantSeed(currentTarget);
        } else {
            // The block and its registry name are read before destroyBlock, because afterwards the
            // spot holds air; drops are gathered first, then tryReplant runs, which needs the spot
            // to be air over farmland.
            BlockState targetState = mob.level().getBlockState(currentTarget);
            Block cropBlock = targetState.getBlock();
            String cropPath = BuiltInRegistries.BLOCK.getKey(cropBlock).getPath();

            // Break crop — drops loot as ItemEntities on the ground
            mob.level().destroyBlock(currentTarget, true, mob);

            // Auto-collect nearby drops via inventory insertion
            absorbNearbyDrops(currentTarget);

            // Auto-replant seeds if available
            tryReplant(currentTarget, cropBlock);

            // Recorded even if replanting failed, since the harvest itself succeeded.
            harvestedTypes.add(cropPath);
            cropsHarvested++;
        }

        // The cooldown and clearing of the target apply after planting as well as after
        // harvesting.
        cooldownTicks = HARVEST_COOLDOWN;
        currentTarget = null;

        // Clears the pending action as soon as the cap is reached, without waiting for
        // canContinueAction.
        if (cropsHarvested + cropsPlanted >= MAX_ACTIONS) {
            mob.setPendingAction(null);
        }
    }

    /**
     * Scan for a mature crop block, optionally filtered by crop type
     * (e.g. "wheat", "carrots") from the pending action parameter.
     */
    private BlockPos findMatureCrop() {
        // The scan centers on the mob's own block, not on target; target is only checked for null.
        if (target == null) return null;

        BlockPos center = mob.blockPosition();
        Level level = mob.level();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        String paramFilter = null;
        PendingAction pending = mob.getPendingAction();
        // A blank or null parameter means any mature crop; any other value is lowercased before
        // matching.
        if (pending != null && pending.param() != null && !pending.param().isBlank()) {
            paramFilter = pending.param().toLowerCase();
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    Block block = state.getBlock();

                    if (block instanceof CropBlock crop) {
                        // Mature crops are ready to harvest
                        if (!crop.isMaxAge(state)) continue;

                        if (paramFilter != null) {
                            // Match crop type by block name (e.g. "wheat" matches minecraft:wheat)
                            String blockPath = BuiltInRegistries.BLOCK.getKey(block).getPath();
                            // Substring match on the registry path: carrot matches carrots and
                            // beet matches beetroots, while a filter that matches no crop makes
                            // every scan return null.
                            if (!blockPath.contains(paramFilter)) continue;
                        }

                        double ddx = cursor.getX() - center.getX();
                        double ddy = cursor.getY() - center.getY();
                        double ddz = cursor.getZ() - center.getZ();
                        double dist = ddx * ddx + ddy * ddy + ddz * ddz;
                        // Strict less-than keeps the first position found on a tie, in dx, dz, dy
                        // loop order.
                        if (dist < bestDistSqr) {
                            bestDistSqr = dist;
                            // The cursor is reused for every step, so an immutable copy has to be
                            // stored.
                            best = cursor.immutable();
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Scan for empty farmland with air above — valid spot to plant seeds.
     */
    private BlockPos findPlantableFarmland() {
        if (target == null) return null;

        BlockPos center = mob.blockPosition();
        Level level = mob.level();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // Only the farmland block is tested here; whether a seed fits is decided later
                    // in plantSeed.
                    if (!(level.getBlockState(cursor).getBlock() instanceof FarmBlock)) continue;

                    BlockPos above = cursor.above();
                    if (!level.getBlockState(above).isAir()) continue;

                    double ddx = cursor.getX() - center.getX();
                    double ddy = cursor.getY() - center.getY();
                    double ddz = cursor.getZ() - center.getZ();
                    double dist = ddx * ddx + ddy * ddy + ddz * ddz;
                    if (dist < bestDistSqr) {
                        bestDistSqr = dist;
                        // above() returns a new position, so no immutable copy is needed here as
                        // it is in findMatureCrop.
                        best = above; // target the air position to place the crop block
                    }
                }
            }
        }

        return best;
    }

    /** Check whether the companion owns at least one crop seed. */
    private boolean hasAnySeed() {
        // With no server (client side), the companion is treated as having no seeds.
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        // Checks slots 5 through 40 inclusive, 36 slots; lower slots are never searched for seeds.
        for (int i = 5; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!stack.isEmpty() && SEED_CROP_MAP.containsKey(stack.getItem())) {
                return true;
            }
        }
        return false;
    }

    /** Plant a seed from inventory onto the given air position above farmland. */
    private void plantSeed(BlockPos airPos) {
        // The spot is checked again because the world may have changed since the scan and
        // validation.
        if (!mob.level().getBlockState(airPos).isAir()) return;
        if (!(mob.level().getBlockState(airPos.below()).getBlock() instanceof FarmBlock)) return;

        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        CompanionInventory inv = CompanionData.of(mob).getInventory();

        for (int i = 5; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            // The first plantable stack in slot order decides the crop: potatoes in slot 5 and
            // wheat seeds in slot 9 give potatoes.
            Block cropBlock = SEED_CROP_MAP.get(stack.getItem());
            if (cropBlock == null) continue;

            // Place the crop block at age 0 (seedling)
            mob.level().setBlock(airPos, cropBlock.defaultBlockState(), 3);
            // One item is taken only after the block is placed, and the change is flagged through
            // CompanionData; the loop ends after one planting.
            inv.extractItem(i, 1, false);
            CompanionData.of(mob).markInventoryDirty();
            cropsPlanted++;
            return;
        }
    }

    /** Collect item entities near the broken crop block directly into inventory. */
    private void absorbNearbyDrops(BlockPos breakPos) {
        // The broken block's box grown by 3 on every side gives a 7 by 7 by 7 region around the
        // crop.
        AABB box = new AABB(breakPos).inflate(DROP_ABSORB_RADIUS);
        List<ItemEntity> items = mob.level().getEntitiesOfClass(ItemEntity.class, box,
            item -> item.isAlive() && !item.getItem().isEmpty()
                && WhispersEntity.notPlayerDiscarded(item));

        for (ItemEntity item : items) {
            // Each live, non-empty drop that passes notPlayerDiscarded is handed to
            // PickupNearbyGoal.absorbItem.
            PickupNearbyGoal.absorbItem(mob, item, false);
        }
    }

    /** Try to replant the broken crop using a matching seed from inventory. */
    private void tryReplant(BlockPos cropPos, Block cropBlock) {
        // Only the seed that matches the broken crop is used, e.g. broken carrots are replanted
        // only from a carrot item, never from wheat seeds.
        Item seedItem = CROP_SEED_MAP.get(cropBlock);
        if (seedItem == null) return;
        // destroyBlock should leave air here; if anything else occupies the spot, replanting is
        // skipped.
        if (!mob.level().getBlockState(cropPos).isAir()) return;
        if (!(mob.level().getBlockState(cropPos.below()).getBlock() instanceof FarmBlock)) return;

        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        CompanionInventory inv = CompanionData.of(mob).getInventory();

        for (int i = 5; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!stack.isEmpty() && stack.getItem() == seedItem) {
                // Flag 3 places the block with neighbor updates and client sync, as a fresh crop
                // at age 0.
                mob.level().setBlock(cropPos, cropBlock.defaultBlockState(), 3);
                inv.extractItem(i, 1, false);
                CompanionData.of(mob).markInventoryDirty();
                cropsReplanted++;
                return;
            }
        }
    }
}
