/*
 * Builds the container menu that shows a companion's 41 handler slots above the player's 36
 * inventory slots and, when opened with a recipient entity, turns what changed during the session
 * into gift, take and equipment events. The four-argument constructor snapshots the handler and
 * opens a GiftHandler session; removed ends that session, snapshots again and hands both snapshots
 * plus the session's recorded traffic to GiftHandler's diff methods, then posts equipment changes
 * through Brain. Menu slots 0–40 mirror the handler, 41–67 are the main player inventory and 68–76
 * the hotbar.
 */
package com.zallabex.inventory;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class CompanionMenu extends AbstractContainerMenu {
    private static final int ARMOR_X = 8;
    private static final int ARMOR_Y_HEAD = 18;

    private static final int OFFHAND_X = 152;
    private static final int OFFHAND_Y = 18;

    private static final int GENERAL_Y = 95;

    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 167;
    private static final int PLAYER_HOTBAR_Y = 225;

    /**
     * Null whenever there is no recipient, which makes removed skip all gift and equipment
     * processing for menus built by the shorter constructors.
     */
    @Nullable
    private final IItemHandler companionInv;
    @Nullable
    private final WhispersEntity recipient;
    /**
     * Copies of every handler stack taken at open time; an empty list without a recipient, so it
     * is only read after the recipient check in removed.
     */
    private final List<ItemStack> preOpenSnapshot;

    /**
     * Builds a menu over a fresh, unshared inventory with no recipient.
     */
    public CompanionMenu(int containerId, Inventory playerInv) {
        this(containerId, playerInv, new CompanionInventory(), null);
    }

    public CompanionMenu(int containerId, Inventory playerInv, IItemHandler companionInv) {
        this(containerId, playerInv, companionInv, null);
    }

    public CompanionMenu(int containerId, Inventory playerInv,
                         IItemHandler companionInv, @Nullable WhispersEntity recipient) {
        super((MenuType<?>) ZallaBex.COMPANION_MENU.get(), containerId);
        // The slots below still bind to the given handler even when this field is stored as null.
        this.companionInv = recipient != null ? companionInv : null;
        this.recipient = recipient;
        this.preOpenSnapshot = recipient != null ? snapshotHandler(companionInv) : List.of();
        if (recipient != null) {
            // Started before any slot is used, so the endMenuSession call in removed can report
            // what passed through the handler while the menu was open.
            GiftHandler.beginMenuSession(companionInv);
        }

        addSlot(new SlotItemHandler(companionInv, CompanionInventory.SLOT_HEAD, ARMOR_X, ARMOR_Y_HEAD));
        addSlot(new SlotItemHandler(companionInv, CompanionInventory.SLOT_CHEST, ARMOR_X, ARMOR_Y_HEAD + 18));
        addSlot(new SlotItemHandler(companionInv, CompanionInventory.SLOT_LEGS, ARMOR_X, ARMOR_Y_HEAD + 36));
        addSlot(new SlotItemHandler(companionInv, CompanionInventory.SLOT_FEET, ARMOR_X, ARMOR_Y_HEAD + 54));

        addSlot(new SlotItemHandler(companionInv, CompanionInventory.SLOT_OFFHAND, OFFHAND_X, OFFHAND_Y));

        // Lays the grid out at an 18-pixel pitch; for example idx 10 gives row 1, col 1, handler
        // slot 15 at (26, 113).
        for (int idx = 0; idx < CompanionInventory.GENERAL_COUNT; idx++) {
            int row = idx / CompanionInventory.GENERAL_COLS;
            int col = idx % CompanionInventory.GENERAL_COLS;
            addSlot(new SlotItemHandler(companionInv,
                    CompanionInventory.GENERAL_START + idx,
                    8 + col * 18,
                    GENERAL_Y + row * 18));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9–35 form the main grid; the hotbar indices 0–8 are
                // added afterwards, so they become the last nine menu slots.
                addSlot(new Slot(playerInv, 9 + col + row * 9,
                        PLAYER_INV_X + col * 18,
                        PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, PLAYER_INV_X + col * 18, PLAYER_HOTBAR_Y));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes only when the recipient dies; menus without a recipient never close
        // here.
        if (recipient != null && !recipient.isAlive()) return false;
        return true;
    }


    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = this.slots.get(slotIndex);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // 41 companion slots come first, then 36 player slots, so the player range is 41 up to 77
        // exclusive.
        final int companionSlotsEnd = CompanionInventory.TOTAL_SIZE;
        final int playerSlotsEnd = companionSlotsEnd + 36;

        if (slotIndex < companionSlotsEnd) {
            // Reverse order fills the hotbar end of the player range first.
            if (!this.moveItemStackTo(stack, companionSlotsEnd, playerSlotsEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Forward order tries armor and offhand slots before the general grid, so a matching
            // armor piece lands in its armor slot when that slot is free.
            if (!this.moveItemStackTo(stack, 0, companionSlotsEnd, false)) {
                return ItemStack.EMPTY;
            }
        }

        // moveItemStackTo shrinks the stack in place; a fully moved source is cleared, a partly
        // moved one is only marked changed.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Returns the pre-move copy; EMPTY tells the caller nothing moved.
        return original;
    }

    @Override
    public void clicked(int slotIndex, int button, ClickType clickType, Player player) {
        super.clicked(slotIndex, button, clickType, player);
        // Only clicks on companion slots 0–40 mark the data dirty; negative indices and player
        // slots are ignored.
        if (slotIndex >= 0 && slotIndex < CompanionInventory.TOTAL_SIZE) {
            CompanionData data = playerCompanionData(player);
            if (data != null) data.markInventoryDirty();
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Marked dirty on every close, even when no companion slot was clicked.
        CompanionData data = playerCompanionData(player);
        if (data != null) data.markInventoryDirty();

        if (recipient == null || companionInv == null) return;
        // Gift and equipment handling runs only on the server side, where the player is a
        // ServerPlayer.
        if (!(player instanceof ServerPlayer giver)) return;

        // Ended before the alive check so the session is closed even when the companion has died.
        GiftHandler.MenuSessionDiff selfTraffic = GiftHandler.endMenuSession(companionInv);

        // A dead recipient produces only this message: no gifts, takes or equipment logs.
        if (!recipient.isAlive()) {
            giver.sendSystemMessage(Component.literal("[Whispers] she slipped away")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        List<ItemStack> postClose = snapshotHandler(companionInv);

        // The session's recorded acquisitions are passed alongside both snapshots to work out what
        // the giver added.
        List<ItemStack> gifts = GiftHandler.diffNewItems(preOpenSnapshot, postClose, selfTraffic.acquired());
        if (!gifts.isEmpty()) {
            GiftHandler.deliverGifts(giver, recipient, gifts);
        }

        // Same comparison in the other direction, with the session's recorded consumption, for
        // what the giver removed.
        List<ItemStack> takes = GiftHandler.diffRemovedItems(preOpenSnapshot, postClose, selfTraffic.consumed());
        if (!takes.isEmpty()) {
            GiftHandler.deliverTakes(giver, recipient, takes);
        }

        // Armor and offhand slots 0–4 are compared by item id alone, so count or component changes
        // post nothing; an iron helmet removed from slot 0 posts from "minecraft:iron_helmet" to
        // "minecraft:air".
        for (int slot = 0; slot <= CompanionInventory.SLOT_OFFHAND; slot++) {
            String fromKey = itemKey(preOpenSnapshot.get(slot));
            String toKey = itemKey(postClose.get(slot));
            if (!fromKey.equals(toKey)) {
                Models.EventLog log = new Models.EventLog();
                log.kind = "equipment_changed";
                log.slot = switch (slot) {
                    case CompanionInventory.SLOT_HEAD -> "head";
                    case CompanionInventory.SLOT_CHEST -> "chest";
                    case CompanionInventory.SLOT_LEGS -> "legs";
                    case CompanionInventory.SLOT_FEET -> "feet";
                    case CompanionInventory.SLOT_OFFHAND -> "offhand";
                    // Unreachable, because the loop stops at SLOT_OFFHAND.
                    default -> null;
                };
                log.from = fromKey;
                log.to = toKey;
                Brain.postEventLog(recipient.ownerId(), log);
            }
        }
    }

    /**
     * Mapping empty stacks to a fixed id keeps the string comparison in removed free of special
     * cases.
     */
    private static String itemKey(ItemStack stack) {
        return stack.isEmpty()
                ? "minecraft:air"
                : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Each stack is copied so later edits to the handler do not change the snapshot.
     */
    private static List<ItemStack> snapshotHandler(IItemHandler handler) {
        int n = handler.getSlots();
        List<ItemStack> snapshot = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            snapshot.add(handler.getStackInSlot(i).copy());
        }
        return snapshot;
    }

    /**
     * Returns the recipient's data, not the player's, and only on the server for a recipient that
     * has an owner; otherwise null.
     */
    private CompanionData playerCompanionData(Player player) {
        if (player.level().isClientSide() || player.getServer() == null) return null;
        if (recipient == null || recipient.ownerId() == null) return null;
        return CompanionData.of(recipient);
    }
}
