// Stand-in for Kaleidoscope Cookery's ChoppingBoardBlockEntity: holds one item with a recipe; each knife stroke is a cut, and a stroke after the last cut drops the result.
package com.github.ysbbbbbb.kaleidoscopecookery.blockentity.kitchen;

import com.github.ysbbbbbb.kaleidoscopecookery.KaleidoscopeCookery;
import com.github.ysbbbbbb.kaleidoscopecookery.api.blockentity.IChoppingBoard;
import com.github.ysbbbbbb.kaleidoscopecookery.crafting.recipe.ChoppingBoardRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChoppingBoardBlockEntity extends BlockEntity implements IChoppingBoard {
    private ItemStack cutStack = ItemStack.EMPTY;
    private ChoppingBoardRecipe recipe;
    private int cuts;

    public ChoppingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(KaleidoscopeCookery.CHOPPING_BOARD_ENTITY, pos, state);
    }

    @Override
    public boolean onPutItem(Level level, LivingEntity user, ItemStack stack) {
        if (!cutStack.isEmpty() || stack.isEmpty() || level.getServer() == null) return false;
        for (RecipeHolder<ChoppingBoardRecipe> holder : level.getServer().getRecipeManager().getAllRecipesFor(KaleidoscopeCookery.CHOPPING_BOARD)) {
            if (holder.value().getIngredients().get(0).test(stack)) {
                recipe = holder.value();
                cutStack = stack.split(1);
                cuts = 0;
                setChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCutItem(Level level, LivingEntity user, ItemStack knife) {
        if (cutStack.isEmpty() || !knife.is(KaleidoscopeCookery.knife)) return false;
        if (cuts < recipe.getCutCount()) {
            cuts++;
        } else {
            BlockPos pos = getBlockPos();
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                    recipe.getResultItem(level.registryAccess())));
            cutStack = ItemStack.EMPTY;
            recipe = null;
            cuts = 0;
        }
        setChanged();
        return true;
    }

    public ItemStack getCurrentCutStack() {
        return cutStack;
    }

    public int getMaxCutCount() {
        return recipe == null ? 0 : recipe.getCutCount();
    }

    public int getCurrentCutCount() {
        return cuts;
    }
}
