// Stand-in for Accessories' AccessoriesContainerImpl: a slot type's accessory and cosmetic stacks, held in simple containers.
package io.wispforest.accessories.impl;

import io.wispforest.accessories.api.AccessoriesContainer;

import net.minecraft.world.SimpleContainer;

public final class AccessoriesContainerImpl implements AccessoriesContainer {
    private final SimpleContainer accessories;
    private final SimpleContainer cosmetics;

    AccessoriesContainerImpl(int size) {
        this.accessories = new SimpleContainer(size);
        this.cosmetics = new SimpleContainer(size);
    }

    @Override
    public SimpleContainer getAccessories() {
        return accessories;
    }

    @Override
    public SimpleContainer getCosmeticAccessories() {
        return cosmetics;
    }
}
