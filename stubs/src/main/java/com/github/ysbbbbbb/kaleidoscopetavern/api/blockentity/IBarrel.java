// Stand-in for Kaleidoscope Tavern's IBarrel: the barrel's lid, liquid, ingredients, brew level, output and tap.
package com.github.ysbbbbbb.kaleidoscopetavern.api.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public interface IBarrel {
    boolean isOpen();

    boolean openLid(LivingEntity user);

    boolean closeLid(LivingEntity user);

    boolean addFluid(LivingEntity user, ItemStack bucket);

    boolean addIngredient(LivingEntity user, ItemStack stack);

    int getBrewLevel();

    IItemHandler getOutput();

    IItemHandler getIngredient();

    IFluidHandler getFluid();

    boolean canTapExtract(Level level, BlockPos tap, LivingEntity user);
}
