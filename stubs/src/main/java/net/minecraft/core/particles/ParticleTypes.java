// Stand-in for Minecraft's ParticleTypes: vanilla particle types, registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType END_ROD = register("end_rod", false);
    public static final SimpleParticleType FLAME = register("flame", false);
    public static final SimpleParticleType HEART = register("heart", false);
    /**
     * The ITEM type's body is empty and carries no codec, unlike Minecraft's, which is registered
     * with its options' codecs.
     */
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<ItemParticleOption>(false) {
    });
    public static final SimpleParticleType PORTAL = register("portal", false);
    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType SPLASH = register("splash", false);

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(overrideLimiter));
    }

    private static <T extends ParticleOptions> ParticleType<T> register(String name, ParticleType<T> type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, type);
    }
}
