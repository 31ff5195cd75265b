// Stand-in for FML's FMLClientSetupEvent: client-only setup stage.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ModLifecycleEvent {
}
