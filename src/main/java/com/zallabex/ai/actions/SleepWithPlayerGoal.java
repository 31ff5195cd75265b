/*
 * Picks an unoccupied bed near the player, walks her to it, and keeps her asleep until the player
 * is up or the day clock is in its first half. canStartAction stores the chosen bed in bedPos.
 * start sets the WALKING phase and the path. tick switches to SLEEPING on arrival, and on waking
 * either queues a breakfast handover or clears her pending action. onStop gets her out of bed and
 * resets both fields, so every start relies on a fresh canStartAction search first.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.jetbrains.annotations.Nullable;

/**
 * Walks to an empty bed near the player and sleeps in it until morning or
 * until the player gets up, sometimes bringing breakfast on waking.
 */
public class SleepWithPlayerGoal extends AbstractActionGoal {

    /**
     * Public constant; 18000 ticks is fifteen minutes at the standard twenty ticks per second.
     */
    public static final int SLEEP_TIMEOUT_TICKS = 18000;

    /**
     * Horizontal half-width of the bed search box around the player, in blocks; the vertical reach
     * is fixed at two.
     */
    private static final int BED_SEARCH_RANGE = 8;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; this means two
     * blocks.
     */
    private static final double ARRIVE_DIST_SQ = 2.0 * 2.0;
    // Morning breakfast handover.
    private static final int HANDOVER_TIMEOUT_TICKS = 300;
    /**
     * Chance that she serves anything at all on waking.
     */
    private static final float BREAKFAST_CHANCE = 0.50f;
    /**
     * Rolled only after the breakfast roll passes, so the signature meal comes on about 0.5 × 0.15
     * = 7.5% of wakings and a listed item on 42.5%.
     */
    private static final float SIGNATURE_BREAKFAST_CHANCE = 0.15f;
    /**
     * Bare paths, looked up in the default namespace; a name with no registered item makes that
     * breakfast quietly skipped.
     */
    private static final String[] BREAKFAST_ITEMS = {
        "bread", "cooked_porkchop", "cooked_beef", "cooked_chicken", "cooked_mutton",
        "cooked_salmon", "cooked_cod", "cooked_rabbit", "baked_potato",
        "pumpkin_pie", "mushroom_stew", "cookie", "apple",
        "sweet_berries", "golden_carrot", "honey_bottle", "rabbit_stew", "beetroot_soup"
    };

    private enum Phase { WALKING, SLEEPING }

    @Nullable private BlockPos bedPos;
    private Phase phase;

    public SleepWithPlayerGoal(WhispersEntity mob) {
        // The MOVE and LOOK flags keep other goals that claim either flag from running alongside
        // this one.
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() { return ActionVerb.SLEEP; }

    @Override
    protected boolean canStartAction() {
        // The bed found here is the one start and tick later use, so start depends on this having
        // returned true.
        bedPos = findEmptyBed();
        return bedPos != null;
    }

    @Override
    protected boolean canContinueAction() {
        // Never ends the goal by itself; the only way out shown here is tick clearing her pending
        // action.
        return true;
    }

    @Override
    public void start() {
        phase = Phase.WALKING;
        // Aims at the block's centre in X and Z, at speed 1.0.
        mob.getNavigation().moveTo(bedPos.getX() + 0.5, bedPos.getY(), bedPos.getZ() + 0.5, 1.0);
        ZallaBex.LOGGER.info("[Sleep] walking to bed at {}", bedPos);
    }

    @Override
    public void tick() {
        if (phase == Phase.WALKING) {
            double distSq = mob.distanceToSqr(bedPos.getX() + 0.5, bedPos.getY() + 0.5, bedPos.getZ() + 0.5);
            // Either a finished path or being within two blocks ends the walk, so she lies down
            // wherever the path stopped.
            if (mob.getNavigation().isDone() || distSq < ARRIVE_DIST_SQ) {
                mob.getNavigation().stop();
                mob.startSleeping(bedPos);
                phase = Phase.SLEEPING;
                ZallaBex.LOGGER.info("[Sleep] now sleeping at {}", bedPos);
            }
            return;
        }

        if (shouldWakeUp()) {
            ZallaBex.LOGGER.info("[Sleep] waking up");
            // Morning: maybe serve breakfast first, otherwise stand up
            // and mark the action done.
            if (!tryServeBreakfast()) {
                mob.setPendingAction(null);
            }
        }
    }

    @Override
    protected void onStop() {
        // Only stands her up if she actually got into bed; a stop during WALKING leaves her as she
        // is.
        if (mob.isSleeping()) {
            mob.stopSleeping();
        }
        bedPos = null;
        phase = null;
    }

    private boolean tryServeBreakfast() {
        // nextFloat is in [0,1), so the half of rolls at 0.50 and above skip breakfast.
        if (mob.getRandom().nextFloat() >= BREAKFAST_CHANCE) return false;

        MinecraftServer server = mob.level().getServer();
        // With no server there is nothing to give, so no breakfast.
        if (server == null) return false;

        // 15% chance for her signature mega-meal instead of a generic breakfast.
        String pick;
        net.minecraft.world.item.Item item;
        if (mob.getRandom().nextFloat() < SIGNATURE_BREAKFAST_CHANCE) {
            item = ZallaBex.MEGA_MEAL.get();
            pick = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath();
        } else {
            pick = BREAKFAST_ITEMS[mob.getRandom().nextInt(BREAKFAST_ITEMS.length)];
            item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.ResourceLocation.withDefaultNamespace(pick))
                .orElse(null);
        }
        // Covers both a name missing from the registry and a lookup that yields air.
        if (item == null || item == net.minecraft.world.item.Items.AIR) return false;

        com.zallabex.inventory.CompanionInventory inv =
            com.zallabex.companion.CompanionData.of(mob).getInventory();
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, 1);

        // Put it in the first empty slot from 5 to 40.
        for (int slot = 5; slot < 41; slot++) {
            // Scans slots 5 to 40, 36 slots in all; if none is empty, the method returns false and
            // tick clears the action instead.
            if (inv.getStackInSlot(slot).isEmpty()) {
                inv.setStackInSlot(slot, stack);
                // Flags the companion inventory as changed after the slot is written.
                com.zallabex.companion.CompanionData.of(mob).markInventoryDirty();

                long gameTime = mob.level().getGameTime();
                // Replaces the sleep action with a handover of the item named by its registry
                // path, starting now and expiring 300 ticks later.
                mob.setPendingAction(PendingAction.of(
                    ActionVerb.HANDOVER,
                    pick,
                    gameTime,
                    HANDOVER_TIMEOUT_TICKS
                ));

                if (target != null) {
                    net.minecraft.network.chat.Component msg = Component.translatable(
                        "zallabex.action.gave_item",
                        mob.getCachedCharacterName(),
                        stack.getHoverName()
                    ).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
                    // The chat note goes out only when there is a player to receive it.
                    target.sendSystemMessage(msg);
                }

                ZallaBex.LOGGER.info("[Sleep] breakfast: {} → handover", pick);
                return true;
            }
        }
        return false;
    }

    private boolean shouldWakeUp() {
        // The player being awake wakes her, whatever the time.
        if (target != null && !target.isSleeping()) return true;

        long dayTime = mob.level().getDayTime() % 24000L;
        // Day time is reduced to one 24000-tick day, and the first half counts as morning. At
        // 30000 the remainder 6000 wakes her; at 13000 she sleeps on. The >= 0 test rejects the
        // negative remainders Java's % gives for a negative day time.
        return dayTime >= 0 && dayTime < 12000;
    }

    @Nullable
    private BlockPos findEmptyBed() {
        if (target == null) return null;

        Level level = mob.level();
        BlockPos center = target.blockPosition();
        BlockPos playerBedHead = normalizeToHead(target.getSleepingPos().orElse(null));

        BlockPos closest = null;
        double closestDist = Double.MAX_VALUE;

        // Covers 17 × 5 × 17 = 1445 positions centred on the player, not on her.
        for (int x = -BED_SEARCH_RANGE; x <= BED_SEARCH_RANGE; x++)
        for (int y = -2; y <= 2; y++)
        for (int z = -BED_SEARCH_RANGE; z <= BED_SEARCH_RANGE; z++) {
            BlockPos pos = center.offset(x, y, z);
            BlockState state = level.getBlockState(pos);

            // Only head halves are considered, so each bed is counted once.
            if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) {
                continue;
            }

            // Never target the player's current bed — she should sleep in a
            // different adjacent or nearby bed, or do nothing.
            if (pos.equals(playerBedHead)) continue;

            if (!state.getValue(BedBlock.OCCUPIED)) {
                // Distance is measured from her, not from the player, and the strict < keeps the
                // first of two equally near beds.
                double dist = pos.distSqr(mob.blockPosition());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = pos;
                }
            }
        }

        return closest;
    }

    @Nullable
    private BlockPos normalizeToHead(@Nullable BlockPos pos) {
        if (pos == null) return null;
        BlockState state = mob.level().getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return pos;
        if (state.getValue(BedBlock.PART) == BedPart.HEAD) return pos;
        // A foot block becomes its head by stepping one block along FACING; a block that is not a
        // bed is returned unchanged above.
        return pos.relative(state.getValue(BedBlock.FACING));
    }
}
