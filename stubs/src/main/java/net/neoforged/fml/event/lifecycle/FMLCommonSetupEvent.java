// Stand-in for FML's FMLCommonSetupEvent: common setup stage on both sides.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ModLifecycleEvent {
}
