// Stand-in for Kaleidoscope Cookery's IChoppingBoard: laying an item on the board and cutting it with a knife.
package com.github.ysbbbbbb.kaleidoscopecookery.api.blockentity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface IChoppingBoard {
    boolean onPutItem(Level level, LivingEntity user, ItemStack stack);

    boolean onCutItem(Level level, LivingEntity user, ItemStack knife);
}
