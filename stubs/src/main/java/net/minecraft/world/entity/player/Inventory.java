// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = filled(INVENTORY_SIZE);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> filled(int size) {
        List<ItemStack> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(ItemStack.EMPTY);
        }
        return list;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    // First a stack of the same item and components with room, else the first empty main slot.
    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) {
            return INVENTORY_SIZE + 4;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.isStackable()
                && in.getCount() < getMaxStackSize(in);
    }

    // Adds as much as fits; the stack shrinks by what went in. True when it all went in.
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (!stack.isStackable()) {
            int free = slot == -1 ? getFreeSlot() : slot;
            // An occupied explicit slot refuses the item here, and a creative player gets no
            // special case; Minecraft overwrites the slot and swallows the stack for creative
            // players.
            if (free < 0 || !getItem(free).isEmpty()) {
                return false;
            }
            setItem(free, stack.copyAndClear());
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = slot == -1 ? getSlotWithRemainingSpace(stack) : slot;
            if (target == -1) {
                target = getFreeSlot();
            }
            if (target == -1) {
                break;
            }
            ItemStack in = getItem(target);
            if (in.isEmpty()) {
                setItem(target, stack.copyAndClear());
                return true;
            }
            int moved = Math.min(stack.getCount(), getMaxStackSize(in) - in.getCount());
            in.grow(moved);
            stack.shrink(moved);
        } while (!stack.isEmpty() && stack.getCount() < before);
        // True only when everything went in; Minecraft returns true when the last pass moved
        // anything, and clears a creative player's stack when nothing fit.
        return stack.isEmpty();
    }

    // Puts the stack back into the inventory; what does not fit is dropped at the player's feet.
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    private List<ItemStack> compartmentOf(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list;
            }
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return slot;
            }
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        List<ItemStack> list = compartmentOf(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        List<ItemStack> list = compartmentOf(slot);
        if (list == null || list.get(indexIn(slot)).isEmpty()) {
            return ItemStack.EMPTY;
        }
        return list.get(indexIn(slot)).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        List<ItemStack> list = compartmentOf(slot);
        if (list == null) {
            return ItemStack.EMPTY;
        }
        ItemStack old = list.get(indexIn(slot));
        list.set(indexIn(slot), ItemStack.EMPTY);
        return old;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = compartmentOf(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /**
     * Does nothing here, unlike Minecraft, which counts each change.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Always true here; Minecraft checks that the owner is not removed and that the viewer is
     * within eight blocks.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
