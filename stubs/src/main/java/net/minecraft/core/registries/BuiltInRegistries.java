// Stand-in for Minecraft's BuiltInRegistries: the game's static registries (in the root registry) and their bootstrap.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Supplier<Object>> LOADERS = new LinkedHashMap<>();
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final Registry<GameEvent> GAME_EVENT = register(Registries.GAME_EVENT, new MappedRegistry<>(Registries.GAME_EVENT), () -> GameEvent.BLOCK_OPEN);
    public static final Registry<SoundEvent> SOUND_EVENT = register(Registries.SOUND_EVENT, new MappedRegistry<>(Registries.SOUND_EVENT), () -> SoundEvents.ITEM_PICKUP);
    public static final DefaultedRegistry<Fluid> FLUID = register(Registries.FLUID, new DefaultedMappedRegistry<>("empty", Registries.FLUID), () -> Fluids.EMPTY);
    public static final Registry<MobEffect> MOB_EFFECT = register(Registries.MOB_EFFECT, new MappedRegistry<>(Registries.MOB_EFFECT), () -> MobEffects.HEAL);
    public static final DefaultedRegistry<Block> BLOCK = register(Registries.BLOCK, new DefaultedMappedRegistry<>("air", Registries.BLOCK), () -> Blocks.AIR);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = register(Registries.ENTITY_TYPE, new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE), () -> EntityType.PIG);
    public static final DefaultedRegistry<Item> ITEM = register(Registries.ITEM, new DefaultedMappedRegistry<>("air", Registries.ITEM), () -> Items.AIR);
    public static final Registry<Potion> POTION = register(Registries.POTION, new MappedRegistry<>(Registries.POTION), () -> Potions.STRONG_HEALING);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = register(Registries.PARTICLE_TYPE, new MappedRegistry<>(Registries.PARTICLE_TYPE), () -> ParticleTypes.HEART);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = register(Registries.RECIPE_TYPE, new MappedRegistry<>(Registries.RECIPE_TYPE));
    public static final Registry<MenuType<?>> MENU = register(Registries.MENU, new MappedRegistry<>(Registries.MENU));
    public static final Registry<Attribute> ATTRIBUTE = register(Registries.ATTRIBUTE, new MappedRegistry<>(Registries.ATTRIBUTE), () -> Attributes.MAX_HEALTH);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = register(Registries.DATA_COMPONENT_TYPE, new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE), () -> DataComponents.DAMAGE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = register(Registries.CREATIVE_MODE_TAB, new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));

    private BuiltInRegistries() {
    }

    private static <T, R extends MappedRegistry<T>> R register(ResourceKey<? extends Registry<T>> key, R registry, Supplier<Object> loader) {
        LOADERS.put(key.location(), loader);
        return register(key, registry);
    }

    /**
     * Registries added through this overload get no loader, so bootStrap never loads RECIPE_TYPE,
     * MENU or CREATIVE_MODE_TAB content, whereas Minecraft gives each of these a bootstrap too.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends MappedRegistry<T>> R register(ResourceKey<? extends Registry<T>> key, R registry) {
        ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), registry);
        return registry;
    }

    // Loads each registry's vanilla content class, so its constants are registered.
    public static void bootStrap() {
        // A loader returning null throws IllegalStateException here, where Minecraft's bootstrap
        // only logs an error and goes on.
        LOADERS.forEach((id, loader) -> {
            if (loader.get() == null) {
                throw new IllegalStateException("Unable to bootstrap registry '" + id + "'");
            }
        });
        // Returns without freezing any registry, so later Registry.register calls still succeed;
        // Minecraft's bootStrap freezes and validates every registry, after which registering
        // throws.
        net.minecraft.tags.VanillaTags.bind();
    }
}
