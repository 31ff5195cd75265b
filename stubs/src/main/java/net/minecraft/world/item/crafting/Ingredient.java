// Stand-in for Minecraft's Ingredient: the set of items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::copy).toArray(ItemStack[]::new);
        return kept.length == 0 ? EMPTY : new Ingredient(kept);
    }

    public ItemStack[] getItems() {
        return items;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack option : items) {
            if (option.is(stack.getItem())) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    @Override
    public String toString() {
        return "Ingredient" + Arrays.toString(items);
    }
}
