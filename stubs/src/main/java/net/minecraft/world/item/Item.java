// Stand-in for Minecraft's Item: a kind of item with its default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.InteractionResult;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Map<DataComponentType<?>, Object> components;
    @Nullable
    private final Item craftingRemainingItem;

    public Item(Item.Properties properties) {
        Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        map.put(DataComponents.MAX_STACK_SIZE, 64);
        map.put(DataComponents.RARITY, Rarity.COMMON);
        map.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        map.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        map.putAll(properties.components);
        this.components = map;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    // The defaults every new stack of this item starts from.
    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // Looks the item up in the registry and throws if it is unregistered, while Minecraft's
        // Item returns the holder it made at construction.
        return BuiltInRegistries.ITEM.getResourceKey(this).map(BuiltInRegistries.ITEM::getHolderOrThrow)
                .orElseThrow(() -> new IllegalStateException("Unregistered item " + this));
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    protected String getOrCreateDescriptionId() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Always 1.0 here, while Minecraft's Item reads the speed from the stack's tool component.
        return 1.0F;
    }

    // Only tools are correct for a block's drops.
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Always false here, while Minecraft's Item asks the stack's tool component.
        return false;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack.has(DataComponents.FOOD) ? entity.eat(level, stack) : stack;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Nullable
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "[unregistered item]" : key.toString();
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        @Nullable
        Item craftingRemainingItem;

        public <T> Item.Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Item.Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Item.Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Item.Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Item.Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Item.Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }
    }
}
