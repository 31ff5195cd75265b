// Stand-in for Minecraft's CrossbowItem: the crossbow.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Fixed here, whereas Minecraft shortens the charge with Quick Charge.
        return 28; // 25 ticks to charge plus 3
    }
}
