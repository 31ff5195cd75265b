// Stand-in for Accessories' AccessoriesContainer: one slot type's accessory and cosmetic stacks.
package io.wispforest.accessories.api;

import net.minecraft.world.SimpleContainer;

public interface AccessoriesContainer {
    SimpleContainer getAccessories();

    SimpleContainer getCosmeticAccessories();
}
