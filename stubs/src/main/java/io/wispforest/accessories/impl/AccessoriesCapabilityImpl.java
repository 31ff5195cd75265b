// Stand-in for Accessories' AccessoriesCapabilityImpl: each living entity's slot containers; an item goes into the slot whose accessories:<slot> tag holds it.
package io.wispforest.accessories.impl;

import io.wispforest.accessories.Accessories;
import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.slot.SlotReference;

import it.unimi.dsi.fastutil.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class AccessoriesCapabilityImpl implements AccessoriesCapability {
    private static final String[] SLOTS = {"hat"};
    private static final Map<LivingEntity, AccessoriesCapabilityImpl> BY_ENTITY = new WeakHashMap<>();

    private final LivingEntity entity;
    private final Map<String, AccessoriesContainer> containers = new LinkedHashMap<>();

    private AccessoriesCapabilityImpl(LivingEntity entity) {
        this.entity = entity;
        for (String slot : SLOTS) {
            containers.put(slot, new AccessoriesContainerImpl(1));
        }
    }

    // Every living entity has the slots while the mod is loaded.
    @Nullable
    public static AccessoriesCapability of(LivingEntity entity) {
        if (!ModList.get().isLoaded(Accessories.MOD_ID)) {
            return null;
        }
        return BY_ENTITY.computeIfAbsent(entity, AccessoriesCapabilityImpl::new);
    }

    @Override
    public Map<String, AccessoriesContainer> getContainers() {
        return containers;
    }

    // The first slot whose tag holds the item: a free index, else (when swapping) index 0 with the old stack handed back.
    @Override
    @Nullable
    public Pair<SlotReference, Optional<ItemStack>> attemptToEquipAccessory(ItemStack stack, boolean allowSwapping) {
        for (Map.Entry<String, AccessoriesContainer> e : containers.entrySet()) {
            if (!stack.getItemHolder().is(Accessories.slotTag(e.getKey()))) {
                continue;
            }
            var inv = e.getValue().getAccessories();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).isEmpty()) {
                    inv.setItem(i, stack.split(1));
                    return Pair.of(new SlotReference(entity, e.getKey(), i), Optional.empty());
                }
            }
            if (allowSwapping) {
                ItemStack old = inv.getItem(0);
                inv.setItem(0, stack.split(1));
                return Pair.of(new SlotReference(entity, e.getKey(), 0), Optional.of(old));
            }
        }
        return null;
    }
}
