package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Pulls a matching stack from her own inventory and drops it at the player's feet. No pickup
 * delay so the player can grab it immediately. The handover is reported to the brain when the
 * goal stops.
 */
public class HandoverItemGoal extends AbstractActionGoal {
	private static final double HANDOVER_RANGE_SQR = 4.0; // 2 blocks
	private static final double MOVE_SPEED = 1.1;

	private int handoverSlot = -1;
	private boolean handed;
	private String handedItemId;
	private int handedCount;

	public HandoverItemGoal(WhispersEntity mob) {
		super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	protected ActionVerb expectedVerb() {
		return ActionVerb.HANDOVER;
	}

	@Override
	protected boolean canStartAction() {
		var pa = mob.getPendingAction();
		if (pa == null) return false;
		// The matching slot is found once here and used at delivery. With no match the goal does
		// not start.
		handoverSlot = findItemSlot(pa.param());
		return handoverSlot >= 0;
	}

	@Override
	protected boolean canContinueAction() {
		// Exactly one delivery attempt, then the goal ends.
		return !handed;
	}

	@Override
	public void start() {
		handed = false;
		handedItemId = null;
		handedCount = 0;
	}

	@Override
	protected void onStop() {
		// Nothing is logged when delivery found no server or an empty slot, since the id and count
		// stay unset.
		if (handedItemId != null && handedCount > 0) {
			Models.EventLog log = new Models.EventLog();
			log.kind = "handover_resolved";
			log.itemId = handedItemId;
			log.count = handedCount;
			Brain.postEventLog(mob.ownerId(), log);
		}
	}

	@Override
	public void tick() {
		if (handed || target == null) return;
		this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
		double distSqr = this.mob.distanceToSqr(target);
		// Outside 2 blocks she keeps walking, and the path is reissued every tick while the player
		// moves.
		if (distSqr > HANDOVER_RANGE_SQR) {
			this.mob.getNavigation().moveTo(target, MOVE_SPEED);
			return;
		}
		this.mob.getNavigation().stop();
		deliver();
		// Set even when deliver() handed nothing, so the goal ends instead of retrying.
		handed = true;
	}

	private void deliver() {
		MinecraftServer server = mob.level().getServer();
		if (server == null) return;
		CompanionData data = CompanionData.of(mob);
		CompanionInventory inv = data.getInventory();
		// Integer.MAX_VALUE takes the whole stack in the slot; false makes this a real extraction,
		// not a simulation.
		ItemStack stack = inv.extractItem(handoverSlot, Integer.MAX_VALUE, false);
		if (stack.isEmpty()) return;
		// Record the stack as leaving her inventory for gift tracking.
		GiftHandler.recordSelfConsumed(inv, stack, stack.getCount());
		ResourceLocation droppedId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		handedItemId = droppedId != null ? droppedId.toString() : null;
		// The count is read here, before the stack is handed to the item entity.
		handedCount = stack.getCount();
		// Drop at the player's feet with no vanilla pickup delay so the player can grab immediately.
		ItemEntity drop = new ItemEntity(mob.level(),
				target.getX(), target.getY() + 0.25, target.getZ(), stack);
		// A small upward pop so the item does not start inside the ground.
		drop.setDeltaMovement(0.0, 0.1, 0.0);
		drop.setNoPickUpDelay();
		// Tags the drop as one she made.
		drop.addTag("koamc_companion_drop");
		mob.level().addFreshEntity(drop);
		mob.swing(InteractionHand.MAIN_HAND);
		data.markInventoryDirty();
	}

	/** Finds the first slot whose item id path contains the keyword, case-insensitively. */
	private int findItemSlot(String keyword) {
		if (keyword == null || keyword.isEmpty()) return -1;
		// Item id paths are lowercase, so lowering the keyword makes the match case-insensitive.
		String kw = keyword.toLowerCase();
		MinecraftServer server = mob.level().getServer();
		if (server == null) return -1;
		CompanionInventory inv = CompanionData.of(mob).getInventory();
		// Slots 5 to 40 first, then slot 4 as a fallback.
		for (int slot = 5; slot < 41; slot++) {
			ItemStack s = inv.getStackInSlot(slot);
			if (matches(s, kw)) return slot;
		}
		if (matches(inv.getStackInSlot(4), kw)) return 4;
		return -1;
	}

	private boolean matches(ItemStack stack, String kw) {
		if (stack.isEmpty()) return false;
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// This is a substring match: "sword" matches both "iron_sword" and "diamond_sword", and
		// the first slot scanned wins.
		return id.getPath().contains(kw);
	}
}
