// Stand-in for Minecraft's Attributes: the vanilla attributes, registered as holders.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a subset of Minecraft's attributes exists here, and none is marked syncable.
 */
public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0));
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0));
    public static final Holder<Attribute> SCALE = register("scale", new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0));
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", new RangedAttribute("attribute.name.generic.step_height", 0.6, 0.0, 10.0));

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace("generic." + name), attribute);
    }
}
