// Stand-in for Kaleidoscope Tavern's BarrelBlockEntity: four buckets of liquid and the ingredients go in with the lid off; sealed, a matching recipe brews, one level per unit time, and the tap draws it a bottle at a time.
package com.github.ysbbbbbb.kaleidoscopetavern.blockentity.brew;

import com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern;
import com.github.ysbbbbbb.kaleidoscopetavern.api.blockentity.IBarrel;
import com.github.ysbbbbbb.kaleidoscopetavern.crafting.recipe.BarrelRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BarrelBlockEntity extends BlockEntity implements IBarrel {
    public static final int CAPACITY = 4000, BUCKET = 1000, MAX_LEVEL = 5;
    private final ItemStackHandler ingredients = new ItemStackHandler(4);
    private final ItemStackHandler output = new ItemStackHandler(1);
    private FluidStack fluid = FluidStack.EMPTY;
    private boolean open;
    private BarrelRecipe brewing;
    private int brewLevel;
    private int brewTicks;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(KaleidoscopeTavern.BARREL_ENTITY, pos, state);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean openLid(LivingEntity user) {
        open = true;
        return true;
    }

    @Override
    public boolean closeLid(LivingEntity user) {
        open = false;
        if (brewing == null) startBrewing();
        return true;
    }

    @Override
    public boolean addFluid(LivingEntity user, ItemStack bucket) {
        if (!open || brewing != null) return false;
        for (Fluid f : BuiltInRegistries.FLUID) {
            if (!bucket.isEmpty() && f.getBucket() == bucket.getItem()
                    && (fluid.isEmpty() || fluid.getFluid() == f) && fluid.getAmount() + BUCKET <= CAPACITY) {
                fluid = new FluidStack(f, fluid.getAmount() + BUCKET);
                setChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addIngredient(LivingEntity user, ItemStack stack) {
        if (!open || brewing != null || stack.isEmpty()) return false;
        for (int slot = 0; slot < ingredients.getSlots() && !stack.isEmpty(); slot++) {
            int before = stack.getCount();
            ItemStack rest = ingredients.insertItem(slot, stack.copy(), false);
            stack.shrink(before - rest.getCount());
        }
        setChanged();
        return stack.isEmpty();
    }

    @Override
    public int getBrewLevel() {
        return brewLevel;
    }

    @Override
    public IItemHandler getOutput() {
        return output;
    }

    @Override
    public IItemHandler getIngredient() {
        return ingredients;
    }

    @Override
    public IFluidHandler getFluid() {
        return tank -> fluid;
    }

    @Override
    public boolean canTapExtract(Level level, BlockPos tap, LivingEntity user) {
        return !open && brewLevel > 0 && !output.getStackInSlot(0).isEmpty();
    }

    /** One bottle of the drink through the tap, marked with its brew level; empty when there is none. */
    public ItemStack tapOne() {
        if (open || brewLevel <= 0) return ItemStack.EMPTY;
        ItemStack drink = output.extractItem(0, 1, false);
        if (!drink.isEmpty()) drink.set(KaleidoscopeTavern.BREW_LEVEL, brewLevel);
        if (output.getStackInSlot(0).isEmpty()) {
            brewing = null;
            brewLevel = 0;
            fluid = FluidStack.EMPTY;
        }
        setChanged();
        return drink;
    }

    // A full barrel whose ingredients are a recipe's, equally many of each, starts brewing that many bottles.
    private void startBrewing() {
        if (fluid.getAmount() < CAPACITY || level == null || level.getServer() == null) return;
        for (RecipeHolder<BarrelRecipe> holder : level.getServer().getRecipeManager().getAllRecipesFor(KaleidoscopeTavern.BARREL)) {
            BarrelRecipe recipe = holder.value();
            List<Integer> slots = matched(recipe);
            if (recipe.fluid() != fluid.getFluid() || slots == null) continue;
            int bottles = Integer.MAX_VALUE;
            for (int slot : slots) bottles = Math.min(bottles, ingredients.getStackInSlot(slot).getCount());
            for (int slot : slots) ingredients.extractItem(slot, bottles, false);
            output.setStackInSlot(0, recipe.result().copyWithCount(bottles));
            brewing = recipe;
            brewLevel = 0;
            brewTicks = 0;
            setChanged();
            return;
        }
    }

    private List<Integer> matched(BarrelRecipe recipe) {
        List<Integer> used = new ArrayList<>();
        for (Ingredient ingredient : recipe.ingredients()) {
            int found = -1;
            for (int slot = 0; slot < ingredients.getSlots() && found < 0; slot++) {
                if (!used.contains(slot) && ingredient.test(ingredients.getStackInSlot(slot))) found = slot;
            }
            if (found < 0) return null;
            used.add(found);
        }
        for (int slot = 0; slot < ingredients.getSlots(); slot++) {
            if (!used.contains(slot) && !ingredients.getStackInSlot(slot).isEmpty()) return null;
        }
        return used.isEmpty() ? null : used;
    }

    // Sealed, the brew gains a level every unit time, up to the highest.
    public static void brewingTick(Level level, BlockPos pos, BlockState state, BarrelBlockEntity barrel) {
        if (barrel.brewing == null || barrel.open || barrel.brewLevel >= MAX_LEVEL) return;
        if (++barrel.brewTicks % barrel.brewing.unitTime() == 0) {
            barrel.brewLevel++;
            barrel.setChanged();
        }
    }
}
