// Stand-in for Accessories' AccessoriesCapability: the accessory slots of a living entity.
package io.wispforest.accessories.api;

import io.wispforest.accessories.api.slot.SlotReference;
import io.wispforest.accessories.impl.AccessoriesCapabilityImpl;

import it.unimi.dsi.fastutil.Pair;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface AccessoriesCapability {
    @Nullable
    static AccessoriesCapability get(LivingEntity entity) {
        return AccessoriesCapabilityImpl.of(entity);
    }

    Map<String, AccessoriesContainer> getContainers();

    @Nullable
    Pair<SlotReference, Optional<ItemStack>> attemptToEquipAccessory(ItemStack stack, boolean allowSwapping);
}
