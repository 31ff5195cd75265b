/*
 * Walks the companion up to the target player, then pats them by swinging its empty main hand
 * twice, sending a gesture effect to everyone tracking that player. Progress is kept in phase:
 * WALKING asks for a new path whenever navigation goes idle, and PATTING counts ticks between
 * swings. The goal ends itself by clearing the mob's pending action, either after the pats or when
 * the player is not reached in time, and onStop gives back whatever the mob was holding.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.packets.GestureFxPayload;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PatPlayerGoal extends AbstractActionGoal {

  public static final int PAT_TIMEOUT_TICKS = 300;

  /**
   * This is a squared distance, so arrival means being within 1.3 blocks.
   */
  private static final double ARRIVE_DIST_SQ = 1.69;
  private static final int WALK_TIMEOUT_TICKS = 160;
  private static final int PAT_COUNT = 2;
  private static final int PAT_GAP_TICKS = 7;

  private enum Phase {WALKING, PATTING}

  private Phase phase;
  private int walkTicks;
  private int patTicks;
  private int patsDone;
  /**
   * This stays empty until patting begins. restoreHeldItem puts it back and resets it, so stopping
   * during the walk leaves the hand alone.
   */
  private ItemStack savedMainhand = ItemStack.EMPTY;

  public PatPlayerGoal(WhispersEntity mob) {
    super(mob, EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  @Override
  protected ActionVerb expectedVerb() {
    return ActionVerb.PAT;
  }

  @Override
  protected boolean canStartAction() {
    return true;
  }

  @Override
  protected boolean canContinueAction() {
    return true;
  }

  @Override
  public void start() {
    phase = Phase.WALKING;
    walkTicks = 0;
    patTicks = 0;
    patsDone = 0;
    mob.getNavigation().moveTo(target, 1.1D);
    ZallaBex.LOGGER.info("[Pat] walking to player");
  }

  @Override
  public void tick() {
    if (target == null) {
      return;
    }
    mob.getLookControl().setLookAt(target, 30F, 30F);

    if (phase == Phase.WALKING) {
      if (++walkTicks > WALK_TIMEOUT_TICKS) {
        ZallaBex.LOGGER.info("[Pat] could not reach player, giving up");
        mob.setPendingAction(null);
        return;
      }
      if (mob.distanceToSqr(target) <= ARRIVE_DIST_SQ) {
        beginPatting();
      } else if (mob.getNavigation().isDone()) {
        mob.getNavigation().moveTo(target, 1.1D);
      }
      return;
    }

    // patTicks starts at 0, so the first pat lands on the first patting tick. The second comes 7
    // ticks later, when patsDone reaches 2 and the goal ends.
    if (patTicks % PAT_GAP_TICKS == 0) {
      mob.swing(InteractionHand.MAIN_HAND);
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
          new GestureFxPayload(0, mob.getId(), target.getId()));
      if (++patsDone >= PAT_COUNT) {
        ZallaBex.LOGGER.info("[Pat] patted her");
        mob.setPendingAction(null);
        return;
      }
    }
    patTicks++;
  }

  @Override
  protected void onStop() {
    restoreHeldItem();
    phase = null;
  }

  private void beginPatting() {
    mob.getNavigation().stop();
    // Turns the direction to the player into Minecraft yaw. A player straight along +Z gives atan2
    // of 90 degrees, minus 90, so yaw 0.
    float yaw = (float) (Mth.atan2(target.getZ() - mob.getZ(), target.getX() - mob.getX()) * (180D / Math.PI)) - 90F;
    mob.setYRot(yaw);
    mob.setYBodyRot(yaw);
    savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
    // The pat is shown with an empty hand. The copy taken just above is what onStop restores.
    mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    phase = Phase.PATTING;
    patTicks = 0;
  }

  private void restoreHeldItem() {
    if (savedMainhand.isEmpty()) {
      return;
    }
    mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
    savedMainhand = ItemStack.EMPTY;
  }
}
