// Stand-in for Minecraft's FlowingFluid: a fluid with a still source state.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    private final FluidState source = createState(true);

    /**
     * The falling argument is ignored here, while Minecraft sets the falling property on the state
     * it returns.
     */
    public FluidState getSource(boolean falling) {
        return source;
    }
}
