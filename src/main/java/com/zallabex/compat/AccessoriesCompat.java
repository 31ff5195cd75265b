package com.zallabex.compat;

import com.zallabex.ZallaBex;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Accessories mod (io.wispforest.accessories), reached by reflection.
 *
 * Equips accessories on an entity, drains its accessory slots, lists what it
 * wears, and opens the slots screen.
 *
 * Reflection rather than a compile-time dependency: the mod is optional, and a
 * missing or changed method must only disable this feature (logged once)
 * instead of crashing. One error disables this compat for the session.
 */
public final class AccessoriesCompat {
    private AccessoriesCompat() {}

    /**
     * null means the mod list has not been checked yet. After the first call the answer is cached
     * for the session.
     */
    private static Boolean loaded;
    private static boolean broken;
    /**
     * Separate failure flag for the screen opener, so that a failure there
     * disables only the screen and not the other operations.
     */
    private static boolean screenBroken;

    // Reflected handles, resolved once.
    private static Method capabilityGet;      // AccessoriesCapability.get(LivingEntity)
    private static Method attemptEquip;       // cap.attemptToEquipAccessory(ItemStack, boolean): Pair|null
    private static Method getContainers;      // cap.getContainers()
    private static Method containerAccessories;  // container.getAccessories()
    private static Method containerCosmetics;    // container.getCosmeticAccessories()
    private static Method pairLeft;           // Pair.left()
    private static Method pairRight;          // Pair.right()
    private static Method askForVariant;      // Accessories.askPlayerForVariant(ServerPlayer, LivingEntity)

    public static boolean isLoaded() {
        if (loaded == null) loaded = net.neoforged.fml.ModList.get().isLoaded("accessories");
        return loaded;
    }

    /**
     * Equip one item from the given stack the Accessories way, handing any
     * displaced accessory back to the giver.
     *
     * @return true if one item was equipped and taken from the stack
     */
    public static boolean tryEquip(LivingEntity entity, ServerPlayer giver, net.minecraft.world.item.ItemStack stack) {
        // Once broken is set, every equip attempt returns false for the rest of the session.
        if (!isLoaded() || broken || stack.isEmpty()) return false;
        try {
            resolve();
            Object cap = capabilityGet.invoke(null, entity);
            // A missing capability is not treated as an error. broken stays false and the warning
            // repeats on each attempt.
            if (cap == null) {
                String name = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getKey(entity.getType()).toString();
                ZallaBex.LOGGER.warn(
                        "[Whispers][accessories] no capability on {} - "
                        + "entity slot binding absent this session", name);
                return false;
            }
            // Only a one-item copy is offered, so the caller's stack is untouched unless equipping
            // succeeds.
            net.minecraft.world.item.ItemStack single = stack.copyWithCount(1);
            String beforeName = single.getHoverName().getString();
            Object pair = attemptEquip.invoke(cap, single, true);
            // A null pair, or a pair with a null left side, means the item was not equipped.
            if (pair == null || pairLeft.invoke(pair) == null) {
                // Rejected: log the item's tags and the entity's slots.
                String tags = single.getItemHolder().tags()
                        .map(t -> t.location().toString())
                        .collect(java.util.stream.Collectors.joining(","));
                Object slots = getContainers.invoke(cap);
                ZallaBex.LOGGER.info(
                        "[Whispers][accessories] {} rejected for {}; itemTags=[{}] entitySlots={}",
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(single.getItem()),
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                                .getKey(entity.getType()),
                        tags,
                        slots instanceof java.util.Map<?, ?> m ? m.keySet() : "?");
                return false;
            }
            // The giver's stack is reduced by exactly one only after a successful equip.
            stack.shrink(1);
            // Hand a displaced accessory back to the giver.
            if (pairRight.invoke(pair) instanceof java.util.Optional<?> old && old.isPresent()
                    && old.get() instanceof net.minecraft.world.item.ItemStack prev
                    && !prev.isEmpty()) {
                giver.getInventory().placeItemBackInInventory(prev);
            }
            entity.playSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GENERIC.value());
            ZallaBex.LOGGER.info(
                    "[Whispers][accessories] equipped {} on {}", beforeName,
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(entity.getType()));
            return true;
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn(
                    "[Whispers][accessories] compat disabled after error: {}", t.toString());
            return false;
        }
    }

    /**
     * Empty every accessory and cosmetic-accessory slot and return copies of
     * the removed stacks.
     */
    public static java.util.List<net.minecraft.world.item.ItemStack> takeAllEquipped(LivingEntity entity) {
        if (!isLoaded() || broken) return java.util.List.of();
        try {
            resolve();
            Object cap = capabilityGet.invoke(null, entity);
            if (cap == null) return java.util.List.of();
            Object slots = getContainers.invoke(cap);
            if (!(slots instanceof java.util.Map<?, ?> map)) return java.util.List.of();
            java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
            // Both regular and cosmetic slots are emptied in each container.
            for (Object container : map.values()) {
                drainContainer(containerAccessories.invoke(container), out);
                drainContainer(containerCosmetics.invoke(container), out);
            }
            return out;
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn(
                    "[Whispers][accessories] compat disabled after error: {}", t.toString());
            return java.util.List.of();
        }
    }

    private static void drainContainer(Object opt, java.util.List<net.minecraft.world.item.ItemStack> out) {
        // A value that is not a Container is skipped, and nothing is added.
        if (!(opt instanceof net.minecraft.world.Container c)) return;
        for (int i = 0; i < c.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = c.getItem(i);
            if (!s.isEmpty()) {
                // A copy is taken before the slot is cleared, so each returned stack stands on its
                // own.
                out.add(s.copy());
                c.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
    }

    /**
     * Open the Accessories slots screen for the given entity.
     *
     * @return true if the screen request was sent
     */
    public static boolean openSlotsScreen(net.minecraft.server.level.ServerPlayer player,
                                          LivingEntity entity) {
        if (!isLoaded() || screenBroken) return false;
        try {
            // This handle is resolved apart from resolve(). A failure here sets only screenBroken,
            // and equip and drain keep working.
            if (askForVariant == null) {
                Class<?> accessories = Class.forName("io.wispforest.accessories.Accessories");
                askForVariant = accessories.getMethod("askPlayerForVariant",
                        net.minecraft.server.level.ServerPlayer.class, LivingEntity.class);
            }
            askForVariant.invoke(null, player, entity);
            return true;
        } catch (Throwable t) {
            screenBroken = true;
            ZallaBex.LOGGER.warn(
                    "[Whispers][accessories] slots screen unavailable: {}", t.toString());
            return false;
        }
    }

    /**
     * Equip a copy of the stack without sound or logging.
     */
    public static boolean equipSilently(LivingEntity entity,
                                        net.minecraft.world.item.ItemStack stack) {
        if (!isLoaded() || broken || stack.isEmpty()) return false;
        try {
            resolve();
            Object cap = capabilityGet.invoke(null, entity);
            if (cap == null) return false;
            // The whole stack is copied, not just one item, and the caller's stack is never
            // reduced.
            Object pair = attemptEquip.invoke(cap, stack.copy(), false);
            return pair != null && pairLeft.invoke(pair) != null;
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn(
                    "[Whispers][accessories] compat disabled after error: {}", t.toString());
            return false;
        }
    }

    /**
     * Comma-separated names of everything in the accessory slots, or null if
     * there is nothing.
     */
    public static String getEquippedNames(LivingEntity entity) {
        if (!isLoaded() || broken) return null;
        try {
            resolve();
            Object cap = capabilityGet.invoke(null, entity);
            if (cap == null) return null;
            Object slots = getContainers.invoke(cap);
            if (!(slots instanceof java.util.Map<?, ?> map)) return null;
            java.util.List<String> names = new java.util.ArrayList<>();
            for (Object container : map.values()) {
                // Only regular accessories are listed. Cosmetic slots are left out here, unlike in
                // takeAllEquipped.
                Object inv = containerAccessories.invoke(container);
                if (inv instanceof net.minecraft.world.Container c) {
                    for (int i = 0; i < c.getContainerSize(); i++) {
                        var s = c.getItem(i);
                        if (!s.isEmpty()) names.add(s.getHoverName().getString());
                    }
                }
            }
            // Returns null rather than an empty string when nothing is worn.
            return names.isEmpty() ? null : String.join(", ", names);
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn(
                    "[Whispers][accessories] compat disabled after error: {}", t.toString());
            return null;
        }
    }

    private static void resolve() throws Exception {
        // capabilityGet marks the handles as resolved. If a later lookup throws, callers set
        // broken, so the partly filled handles are never used.
        if (capabilityGet != null) return;
        Class<?> cap = Class.forName("io.wispforest.accessories.api.AccessoriesCapability");
        Class<?> container = Class.forName("io.wispforest.accessories.api.AccessoriesContainer");
        // fastutil's Pair is the type whose left and right accessors are read from the equip
        // result.
        Class<?> pair = Class.forName("it.unimi.dsi.fastutil.Pair");
        capabilityGet = cap.getMethod("get", LivingEntity.class);
        attemptEquip = cap.getMethod("attemptToEquipAccessory",
                net.minecraft.world.item.ItemStack.class, boolean.class);
        getContainers = cap.getMethod("getContainers");
        containerAccessories = container.getMethod("getAccessories");
        containerCosmetics = container.getMethod("getCosmeticAccessories");
        pairLeft = pair.getMethod("left");
        pairRight = pair.getMethod("right");
    }
}
