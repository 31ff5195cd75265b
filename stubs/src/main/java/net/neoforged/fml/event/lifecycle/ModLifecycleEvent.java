// Stand-in for FML's ModLifecycleEvent: a loading-stage event posted to one mod's bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModLifecycleEvent extends Event implements IModBusEvent {
}
