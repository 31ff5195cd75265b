/*
 * Ambient item pickup that runs only when the companion is idle, meaning follow is on, the bag is
 * not full, there is no pending action and no commission is running. It searches a box around the
 * owner for vacuumable items, takes the one nearest the companion, walks to it and absorbs it once
 * close. Between items it rescans on a short interval. An empty scan sets a cooldown that canUse
 * honours before it searches again. An item that cannot be reached in time is skipped for a while,
 * keyed by its entity id.
 */
package com.zallabex.ai.actions;

import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Ambient behaviour: while the companion is idle and following its owner, it
 * walks over to item entities lying within a few blocks of the player and picks
 * them up via {@link PickupNearbyGoal#absorbItem}.
 */
public class AutoVacuumGoal extends Goal {
    private static final double SCAN_RADIUS_FROM_PLAYER = 8.0;
    private static final double PLAYER_SEARCH_RANGE = 12.0;
    /**
     * Leash measured from the owner, 16 blocks, squared; beyond it the goal ends.
     */
    private static final double LEASH_RANGE_SQR = 16.0 * 16.0;
    /**
     * Squared, so pickup happens within about 1.22 blocks.
     */
    private static final double PICKUP_RANGE_SQR = 1.5;
    private static final double MOVE_SPEED = 1.1;
    private static final int SCAN_COOLDOWN_TICKS = 20;
    private static final int RESCAN_INTERVAL_TICKS = 10;
    /** Give up on a single item that can't be reached in time. */
    private static final int PER_ITEM_TIMEOUT_TICKS = 100;
    private static final long SKIP_MEMORY_TICKS = 1200;

    private final WhispersEntity mob;
    /**
     * Entity id mapped to the game time until which that item is ignored.
     */
    private final Map<Integer, Long> skipUntil = new HashMap<>();

    private Player owner;
    private ItemEntity currentItem;
    private int ticksOnCurrentItem;
    private int sinceRescan;
    private long nextScanTick;

    public AutoVacuumGoal(WhispersEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide()) return false;
        long now = mob.level().getGameTime();
        // Honours the cooldown set after an empty scan.
        if (now < nextScanTick) return false;
        if (!idle()) return false;
        Player nearest = mob.ownerWithin(PLAYER_SEARCH_RANGE);
        if (nearest == null || !nearest.isAlive() || nearest.isSpectator()) return false;
        ItemEntity item = findItem(nearest, now);
        if (item == null) {
            // Nothing lying around: don't rescan every tick.
            nextScanTick = now + SCAN_COOLDOWN_TICKS;
            return false;
        }
        this.owner = nearest;
        this.currentItem = item;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // currentItem is not checked here; tick replaces a missing item or clears owner, which
        // makes this return false.
        return idle() && owner != null && owner.isAlive() && !owner.isSpectator()
            && owner.level() == mob.level() && mob.distanceToSqr(owner) <= LEASH_RANGE_SQR;
    }

    private boolean idle() {
        return mob.isFollowEnabled()
            && !mob.isBagFull()
            && mob.getPendingAction() == null
            && !mob.isOnActiveCommission();
    }

    @Override
    public void start() {
        ticksOnCurrentItem = 0;
        sinceRescan = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        owner = null;
        currentItem = null;
    }

    @Override
    public void tick() {
        long now = mob.level().getGameTime();

        if (currentItem == null || !currentItem.isAlive()) {
            // Don't hammer the entity query every tick while nothing is around.
            if (++sinceRescan < RESCAN_INTERVAL_TICKS) return;
            sinceRescan = 0;
            currentItem = findItem(owner, now);
            ticksOnCurrentItem = 0;
            if (currentItem == null) {
                nextScanTick = now + SCAN_COOLDOWN_TICKS;
                // A null owner ends the goal at the next continue check, and canUse waits out the
                // 20-tick cooldown.
                owner = null;
                return;
            }
        }

        // The 101st tick spent on one item puts it on the skip list for 1200 ticks.
        if (++ticksOnCurrentItem > PER_ITEM_TIMEOUT_TICKS) {
            skipUntil.put(currentItem.getId(), now + SKIP_MEMORY_TICKS);
            currentItem = null;
            return;
        }

        mob.getLookControl().setLookAt(currentItem, 30.0f, 30.0f);
        double distSqr = mob.distanceToSqr(currentItem);
        if (distSqr > PICKUP_RANGE_SQR) {
            mob.getNavigation().moveTo(currentItem, MOVE_SPEED);
            return;
        }
        mob.getNavigation().stop();
        PickupNearbyGoal.absorbItem(mob, currentItem, true);
        currentItem = null;
        ticksOnCurrentItem = 0;
        // Set to 6, the next rescan comes on the fourth tick after a pickup instead of the tenth.
        sinceRescan = RESCAN_INTERVAL_TICKS - 4; // look for the next item sooner than a full interval
    }

    private ItemEntity findItem(Player player, long now) {
        // Expired skip entries are dropped first, so an item becomes eligible again once its time
        // passes.
        skipUntil.values().removeIf(until -> until <= now);
        // The box grows by 8 on every axis, vertical included, around the owner and not around the
        // companion.
        AABB box = player.getBoundingBox().inflate(SCAN_RADIUS_FROM_PLAYER);
        List<ItemEntity> items = mob.level().getEntitiesOfClass(
            ItemEntity.class,
            box,
            ie -> WhispersEntity.vacuumable(ie) && !skipUntil.containsKey(ie.getId())
        );
        if (items.isEmpty()) return null;
        ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The nearest item is chosen by distance to the companion, not to the owner.
        for (ItemEntity ie : items) {
            double d = mob.distanceToSqr(ie);
            if (d < bestDist) {
                bestDist = d;
                best = ie;
            }
        }
        return best;
    }
}
