// Stand-in for Minecraft's ItemParticleOption: an item-textured particle carrying its item stack.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    /**
     * An empty stack is accepted here; Minecraft's constructor throws IllegalArgumentException for
     * it.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack.copy();
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }

    public ItemStack getItem() {
        return itemStack;
    }
}
