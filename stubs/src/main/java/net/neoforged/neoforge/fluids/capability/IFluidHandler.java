// Stand-in for NeoForge's IFluidHandler: fluid tanks of a block or item.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    FluidStack getFluidInTank(int tank);
}
