// Stand-in for Minecraft's Fluid: a fluid kind with its default state, bucket and tick delay.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;

public abstract class Fluid {
    private final FluidState defaultFluidState;

    protected Fluid() {
        this.defaultFluidState = createState(false);
    }

    protected FluidState createState(boolean source) {
        return new FluidState(this, source);
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public abstract Item getBucket();

    public abstract int getTickDelay(LevelReader level);

    protected boolean isEmpty() {
        return false;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    /**
     * Minecraft returns an intrusive holder made at construction, while here the registry wraps
     * the fluid per call.
     */
    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }
}
