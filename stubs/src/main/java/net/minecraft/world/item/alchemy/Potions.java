// Stand-in for Minecraft's Potions: the vanilla potions, registered as holders.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potions {
    /**
     * Only this one of the game's potions is registered here.
     */
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing",
            new Potion("healing", new MobEffectInstance(MobEffects.HEAL, 1, 1)));

    private static Holder<Potion> register(String name, Potion potion) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace(name), potion);
    }
}
