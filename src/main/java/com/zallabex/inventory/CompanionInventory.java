/*
 * Holds a companion's 41 item slots: head, chest, legs and feet armor at 0–3, an offhand slot at 4
 * and a 9×4 general grid at 5–40. isItemValid decides by slot what the handler accepts, while the
 * static armorSlotFor and hasEmptyGeneralSlot give callers the slot-to-equipment mapping and a
 * free-space check.
 */
package com.zallabex.inventory;

import com.zallabex.compat.MelodiesCompat;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CompanionInventory extends ItemStackHandler {
    public static final int SLOT_HEAD = 0;
    public static final int SLOT_CHEST = 1;
    public static final int SLOT_LEGS = 2;
    public static final int SLOT_FEET = 3;
    public static final int SLOT_OFFHAND = 4;
    public static final int GENERAL_START = 5;
    public static final int GENERAL_COLS = 9;
    public static final int GENERAL_ROWS = 4;
    /**
     * 9 × 4 = 36 general slots, so TOTAL_SIZE is 5 + 36 = 41.
     */
    public static final int GENERAL_COUNT = GENERAL_COLS * GENERAL_ROWS;
    public static final int TOTAL_SIZE = GENERAL_START + GENERAL_COUNT;

    /**
     * Indexed by inventory slot, so its order must match SLOT_HEAD through SLOT_FEET.
     */
    private static final EquipmentSlot[] ARMOR_SLOT_FOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    public CompanionInventory() {
        super(TOTAL_SIZE);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Empty stacks pass in every slot so a slot can always be cleared.
        if (stack.isEmpty()) return true;
        if (slot >= GENERAL_START) return true;
        if (slot == SLOT_OFFHAND) {
            return !MelodiesCompat.isInstrument(stack);
        }
        // Only slots 0–3 get past here, and negative indices are refused.
        if (slot < 0 || slot >= ARMOR_SLOT_FOR.length) return false;
        EquipmentSlot expected = ARMOR_SLOT_FOR[slot];
        // Only an ArmorItem whose own equipment slot matches is accepted; for example, a
        // chestplate offered to slot 0 expects HEAD and is refused, as is every non-armor item.
        if (stack.getItem() instanceof ArmorItem armor) {
            return armor.getEquipmentSlot() == expected;
        }
        return false;
    }

    /**
     * Returns null for the offhand, general and out-of-range slots.
     */
    public static EquipmentSlot armorSlotFor(int inventorySlot) {
        if (inventorySlot < 0 || inventorySlot >= ARMOR_SLOT_FOR.length) return null;
        return ARMOR_SLOT_FOR[inventorySlot];
    }

    /**
     * Only the general grid 5–40 is scanned; empty armor or offhand slots do not count.
     */
    public boolean hasEmptyGeneralSlot() {
        for (int s = GENERAL_START; s < TOTAL_SIZE; s++) {
            if (getStackInSlot(s).isEmpty()) return true;
        }
        return false;
    }
}
