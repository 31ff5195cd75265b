// Stand-in for Farmer's Delight's CookingPotBlockEntity: six input slots, the meal, its container and an output slot; over a heat source it cooks a matching recipe after its cook time.
package vectorwing.farmersdelight.common.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public class CookingPotBlockEntity extends BlockEntity {
    public static final int MEAL_SLOT = 6, CONTAINER_SLOT = 7, OUTPUT_SLOT = 8;
    private final ItemStackHandler inventory = new ItemStackHandler(9);
    private int cookProgress;

    public CookingPotBlockEntity(BlockPos pos, BlockState state) {
        super(FarmersDelight.COOKING_POT_ENTITY, pos, state);
    }

    public IItemHandler getInventory() {
        return inventory;
    }

    public boolean isHeated() {
        Level level = getLevel();
        if (level == null) return false;
        BlockState below = level.getBlockState(getBlockPos().below());
        return below.is(FarmersDelight.HEAT_SOURCES)
                && (!below.hasProperty(BlockStateProperties.LIT) || below.getValue(BlockStateProperties.LIT));
    }

    public ItemStack getMeal() {
        return inventory.getStackInSlot(MEAL_SLOT);
    }

    /** What the meal is served in. */
    public ItemStack getContainer() {
        return getMeal().isEmpty() ? ItemStack.EMPTY : inventory.getStackInSlot(CONTAINER_SLOT);
    }

    /** One portion of the meal for a held container that fits it; empty otherwise. */
    public ItemStack useHeldItemOnMeal(ItemStack held) {
        ItemStack container = getContainer();
        if (getMeal().isEmpty() || !ItemStack.isSameItem(held, container)) return ItemStack.EMPTY;
        held.shrink(1);
        ItemStack serving = inventory.extractItem(MEAL_SLOT, 1, false);
        if (getMeal().isEmpty()) inventory.setStackInSlot(CONTAINER_SLOT, ItemStack.EMPTY);
        return serving;
    }

    // Heated and holding a recipe's ingredients: after its cook time, one round of them becomes one meal.
    public static void cookingTick(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot) {
        CookingPotRecipe recipe = pot.heatedRecipe(level);
        if (recipe == null) {
            pot.cookProgress = 0;
            return;
        }
        if (++pot.cookProgress < recipe.getCookTime()) return;
        pot.cookProgress = 0;
        // No experience is recorded for a finished meal in this stub, unlike Farmer's Delight,
        // whose pot stores recipe experience for the player.
        ItemStack meal = recipe.getResultItem(level.registryAccess());
        ItemStack rest = pot.inventory.insertItem(MEAL_SLOT, meal, false);
        if (!rest.isEmpty()) return;
        // This stub writes the recipe's container into the container slot, unlike Farmer's
        // Delight, where that slot holds containers the player puts in and the recipe's container
        // is kept apart.
        pot.inventory.setStackInSlot(CONTAINER_SLOT, recipe.getOutputContainer());
        for (int slot : pot.matched(recipe)) {
            ItemStack used = pot.inventory.extractItem(slot, 1, false);
            ItemStack remainder = used.getCraftingRemainingItem();
            if (!remainder.isEmpty()) pot.inventory.insertItem(OUTPUT_SLOT, remainder, false);
        }
        pot.setChanged();
    }

    private CookingPotRecipe heatedRecipe(Level level) {
        if (!isHeated() || level.getServer() == null) return null;
        for (RecipeHolder<CookingPotRecipe> holder : level.getServer().getRecipeManager().getAllRecipesFor(FarmersDelight.COOKING)) {
            if (matched(holder.value()) != null) return holder.value();
        }
        return null;
    }

    // The input slots each ingredient is taken from, or null when the inputs are not this recipe's.
    private List<Integer> matched(CookingPotRecipe recipe) {
        List<Integer> used = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            int found = -1;
            for (int slot = 0; slot < MEAL_SLOT && found < 0; slot++) {
                if (!used.contains(slot) && ingredient.test(inventory.getStackInSlot(slot))) found = slot;
            }
            if (found < 0) return null;
            used.add(found);
        }
        for (int slot = 0; slot < MEAL_SLOT; slot++) {
            if (!used.contains(slot) && !inventory.getStackInSlot(slot).isEmpty()) return null;
        }
        return used;
    }
}
