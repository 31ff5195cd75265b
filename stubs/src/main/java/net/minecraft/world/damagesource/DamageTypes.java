// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only a handful of the vanilla damage type keys; the game's DamageTypes has many more.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_WALL = register("in_wall");
    ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    ResourceKey<DamageType> MAGIC = register("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
    ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    ResourceKey<DamageType> ARROW = register("arrow");
    ResourceKey<DamageType> GENERIC = register("generic");
    ResourceKey<DamageType> EXPLOSION = register("explosion");

    private static ResourceKey<DamageType> register(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
