// Stand-in for Minecraft's EnchantmentHelper: applies a weapon's enchantments to an attack.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    // Sharpness adds 0.5 per level plus 0.5, as the vanilla data pack defines it.
    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) {
        // Only sharpness is read here; smite, bane of arthropods and other damage enchantments add
        // nothing, and target and source are ignored.
        int sharpness = levelOf(tool, Enchantments.SHARPNESS);
        return sharpness > 0 ? damage + 0.5F * sharpness + 0.5F : damage;
    }

    // Knockback adds its level to the knockback strength.
    public static float modifyKnockback(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float knockback) {
        return knockback + levelOf(tool, Enchantments.KNOCKBACK);
    }

    // Post-attack effects (fire aspect, thorns...) are not modelled by the stand-in.
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }

    private static int levelOf(ItemStack stack, ResourceKey<Enchantment> key) {
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getTagEnchantments().entrySet()) {
            if (entry.getKey().is(key)) return entry.getIntValue();
        }
        return 0;
    }
}
