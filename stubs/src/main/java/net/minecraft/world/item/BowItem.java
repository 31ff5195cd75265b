// Stand-in for Minecraft's BowItem: the bow.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Fires no arrow on release, since releaseUsing is not overridden, unlike Minecraft's bow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    // How far the string is drawn after so many ticks: full (1.0) after 20.
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
