// Stand-in for Minecraft's AbstractContainerMenu: slots plus the stack carried by the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    @Nullable
    public MenuType<?> getType() {
        return menuType;
    }

    public ItemStack getCarried() {
        return carried;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Out-of-range ids are ignored, including the outside-window id that drops the carried
        // stack in Minecraft.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (clickType) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                // Calls quickMoveStack once, whereas Minecraft repeats it while it keeps returning
                // the same item.
                if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            }
            case SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(button);
                ItemStack inSlot = slot.getItem();
                if ((hotbar.isEmpty() || slot.mayPlace(hotbar)) && slot.mayPickup(player)) {
                    player.getInventory().setItem(button, inSlot.copy());
                    slot.set(hotbar.copy());
                }
            }
            // CLONE, THROW, QUICK_CRAFT and PICKUP_ALL do nothing here, though Minecraft handles
            // each of them.
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
            int take = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            carried = slot.remove(take);
            slot.onTake(player, carried);
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(carried)) return;
            int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(put));
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            if (!slot.mayPlace(carried)) return;
            int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
            int put = Math.min(Math.min(button == 0 ? carried.getCount() : 1, room), carried.getCount());
            if (put <= 0) return;
            inSlot.grow(put);
            carried.shrink(put);
            slot.setChanged();
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)
                && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = inSlot.copy();
            slot.set(carried);
            carried = old;
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        // First merge into stacks of the same item, then fill empty slots.
        if (stack.isStackable()) {
            for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    if (room > 0) {
                        int put = Math.min(room, stack.getCount());
                        target.grow(put);
                        stack.shrink(put);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int put = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.set(stack.split(put));
                moved = true;
            }
        }
        return moved;
    }

    public void removed(Player player) {
        // Always returns the carried stack to the inventory, while Minecraft drops it when the
        // player is dead or removed.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
