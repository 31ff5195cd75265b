/*
 * Collects up to three dropped items lying near the target player, walking to the nearest one each
 * time and moving it into the companion's bag slots. Each tick either waits out the rescan delay,
 * walks toward the current item, or absorbs it once it is in reach. The goal keeps running while
 * fewer than three pickups have succeeded and the bag has room, and it clears the pending action
 * when a rescan finds nothing. When it stops, the registry ids of what it took are posted as a
 * pickup_resolved event log.
 */
package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class PickupNearbyGoal extends AbstractActionGoal {

  private static final double SCAN_RADIUS_FROM_PLAYER = 4.0;
  private static final int MAX_ITEMS = 3;
  /**
   * This is a squared distance, so the mob must be within about 1.22 blocks of the item.
   */
  private static final double PICKUP_RANGE_SQR = 1.5;
  private static final int RESCAN_INTERVAL_TICKS = 10;
  private static final double MOVE_SPEED = 1.2;

  /**
   * canStartAction's scan sets this, so the first tick heads straight for the item without waiting
   * for a rescan.
   */
  private ItemEntity currentItem;
  private int itemsPicked;
  private int sinceRescan;
  /**
   * Only non-empty ids go in here, so an item counted in itemsPicked can be missing from this
   * list.
   */
  private final List<String> pickedItemIds = new ArrayList<>();

  public PickupNearbyGoal(WhispersEntity mob) {
    super(mob, EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  @Override
  protected ActionVerb expectedVerb() {
    return ActionVerb.PICKUP;
  }

  @Override
  protected boolean canStartAction() {
    if (mob.isBagFull()) {
      return false;
    }
    currentItem = findItem();
    return currentItem != null;
  }

  @Override
  protected boolean canContinueAction() {
    return itemsPicked < MAX_ITEMS && !mob.isBagFull();
  }

  @Override
  public void start() {
    itemsPicked = 0;
    sinceRescan = 0;
    pickedItemIds.clear();
  }

  @Override
  protected void onStop() {
    if (itemsPicked == 0 || pickedItemIds.isEmpty()) return;
    Models.EventLog log = new Models.EventLog();
    log.kind = "pickup_resolved";
    log.itemsPicked = itemsPicked;
    log.itemIds = pickedItemIds.toArray(new String[0]);
    Brain.postEventLog(mob.ownerId(), log);
  }

  @Override
  public void tick() {
    if (target == null) {
      return;
    }
    if (currentItem == null || !currentItem.isAlive()) {
      // After losing its item, the goal waits RESCAN_INTERVAL_TICKS ticks before scanning again.
      if (++sinceRescan < RESCAN_INTERVAL_TICKS) {
        return;
      }
      sinceRescan = 0;
      currentItem = findItem();
      if (currentItem == null) {
        mob.setPendingAction(null);
        return;
      }
    }

    mob.getLookControl().setLookAt(currentItem, 30F, 30F);
    double distSqr = mob.distanceToSqr(currentItem);
    if (distSqr > PICKUP_RANGE_SQR) {
      mob.getNavigation().moveTo(currentItem, MOVE_SPEED);
      return;
    }

    mob.getNavigation().stop();
    if (pickUp(currentItem)) {
      // Partial pickups count too, so three successful calls end the goal even if parts of stacks
      // were left behind.
      itemsPicked++;
    }
    currentItem = null;
    // Starts the counter at 6, so the next scan comes on the fourth tick after this one rather
    // than the tenth.
    sinceRescan = RESCAN_INTERVAL_TICKS - 4;
  }

  private boolean pickUp(ItemEntity ie) {
    String pickedId = absorbItem(mob, ie, true);
    if (pickedId == null) return false;
    if (!pickedId.isEmpty()) pickedItemIds.add(pickedId);
    return true;
  }

  /**
   * Moves a dropped item into the companion's bag slots, leaving any part that doesn't fit on the
   * ground. Returns the item's registry id, "" when it has none, or null when nothing could be
   * taken (no server, or the bag was full).
   */
  public static String absorbItem(WhispersEntity mob, ItemEntity ie, boolean swing) {
    MinecraftServer server = mob.level().getServer();
    if (server == null) {
      return null;
    }
    CompanionInventory inv = CompanionData.of(mob).getInventory();
    ItemStack remaining = ie.getItem();
    // Taken before insertion so the amount moved can be worked out later. For example, a stack of
    // 64 with room for 40 leaves 24 on the ground and records 40 as self-acquired.
    int before = remaining.getCount();

    ResourceLocation pickedId = BuiltInRegistries.ITEM.getKey(remaining.getItem());
    // A one-item copy of the kind, made before the loop replaces remaining.
    ItemStack kind = remaining.copyWithCount(1);

    // bag slots only
    for (int slot = 5; slot < 41; slot++) {
      // Fills slots 5 to 40 in order, 36 slots in all. Each insert takes what fits and returns the
      // rest for the next slot.
      remaining = inv.insertItem(slot, remaining, false);
      if (remaining.isEmpty()) {
        break;
      }
    }

    if (remaining.isEmpty()) {
      ie.discard();
    } else if (remaining.getCount() == before) {
      // If nothing moved at all, the bag is treated as full. The item entity is left as it was and
      // null is returned.
      mob.onBagFull();
      return null;
    } else {
      ie.setItem(remaining);
    }

    GiftHandler.recordSelfAcquired(inv, kind, before - remaining.getCount());
    CompanionData.of(mob).markInventoryDirty();

    if (swing) {
      mob.swing(InteractionHand.MAIN_HAND);
    }
    // A null player means every nearby player hears the pickup sound.
    mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, 1.0F);
    return pickedId != null ? pickedId.toString() : "";
  }

  private ItemEntity findItem() {
    // Grows the player's box by 4 blocks on every side. target must be set before this runs.
    AABB box = target.getBoundingBox().inflate(SCAN_RADIUS_FROM_PLAYER);
    List<ItemEntity> items = mob.level().getEntitiesOfClass(ItemEntity.class, box,
        ie -> ie.isAlive() && !ie.getItem().isEmpty() && WhispersEntity.notPlayerDiscarded(ie));
    if (items.isEmpty()) {
      return null;
    }
    // Chooses the item nearest the mob, not the player. When two are equally close, the first one
    // listed wins.
    ItemEntity best = null;
    double bestDist = Double.MAX_VALUE;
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
