// Stand-in for Minecraft's FluidState: the fluid in a block cell (kind, source or not).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public int getAmount() {
        // Any non-empty state gives 8 here, where Minecraft gives a flowing state the amount that
        // matches its level.
        return isEmpty() ? 0 : 8;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (source ? ", source" : "") + "}";
    }
}
