// Stand-in for Minecraft's ItemStack: an item, a count and the stack's component values.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.defaultComponents());
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        Object value = components.get(type);
        return value != null ? (T) value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // Ignores damage, while Minecraft also treats a damaged damageable stack as unstackable.
        return getMaxStackSize() > 1;
    }

    public Component getHoverName() {
        // Ignores any custom name, which Minecraft shows before the item's own name.
        return getItem().getName(this);
    }

    public Rarity getRarity() {
        Rarity rarity = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (getTagEnchantments().isEmpty()) return rarity;
        // Enchanted stacks rank one step rarer, as in the game.
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE, EPIC -> Rarity.EPIC;
        };
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        // Always shrinks and ignores the entity, while Minecraft skips the shrink for an entity
        // with infinite materials, such as a creative player.
        shrink(amount);
    }

    public InteractionResult useOn(UseOnContext context) {
        // Hands straight to the item, while Minecraft's stack also checks adventure-mode placement
        // and awards the item-used stat.
        return getItem().useOn(context);
    }

    public ItemStack getCraftingRemainingItem() {
        Item remainder = getItem().getCraftingRemainingItem();
        return remainder == null ? EMPTY : new ItemStack(remainder);
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Reads only the attribute modifiers component, while Minecraft also applies modifiers
        // granted by enchantments.
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    // Writes id, count and the changed components whose values are plain numbers, flags or text.
    public Tag save(HolderLookup.Provider registries, Tag outputTag) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) outputTag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag changed = new CompoundTag();
        Map<DataComponentType<?>, Object> defaults = item.defaultComponents();
        // Components of other types are dropped and removed defaults are not recorded, unlike
        // Minecraft, which encodes the whole component patch with its codecs.
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (Objects.equals(defaults.get(e.getKey()), e.getValue())) continue;
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            String encoded = encodeValue(e.getValue());
            if (key != null && encoded != null) changed.putString(key.toString(), encoded);
        }
        if (!changed.isEmpty()) tag.put("components", changed);
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", 8)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count", 99) ? compound.getInt("count") : 1);
        CompoundTag changed = compound.getCompound("components");
        for (String key : changed.getAllKeys()) {
            ResourceLocation typeId = ResourceLocation.tryParse(key);
            DataComponentType type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            Object value = decodeValue(changed.getString(key));
            if (type != null && value != null) stack.components.put(type, value);
        }
        return Optional.of(stack);
    }

    @Nullable
    private static String encodeValue(Object value) {
        if (value instanceof Integer) return "i:" + value;
        if (value instanceof Long) return "l:" + value;
        if (value instanceof Float) return "f:" + value;
        if (value instanceof Double) return "d:" + value;
        if (value instanceof Boolean) return "b:" + value;
        if (value instanceof String) return "s:" + value;
        if (value instanceof ResourceLocation) return "r:" + value;
        return null;
    }

    @Nullable
    private static Object decodeValue(String encoded) {
        if (encoded.length() < 2) return null;
        String body = encoded.substring(2);
        return switch (encoded.charAt(0)) {
            case 'i' -> Integer.valueOf(body);
            case 'l' -> Long.valueOf(body);
            case 'f' -> Float.valueOf(body);
            case 'd' -> Double.valueOf(body);
            case 'b' -> Boolean.valueOf(body);
            case 's' -> body;
            case 'r' -> ResourceLocation.tryParse(body);
            default -> null;
        };
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
