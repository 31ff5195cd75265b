// Stand-in for NeoForge's RegisterTicketControllersEvent: collects the mods' chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, TicketController> controllers;

    public RegisterTicketControllersEvent(Map<ResourceLocation, TicketController> controllers) {
        this.controllers = controllers;
    }

    public void register(TicketController controller) {
        if (controllers.putIfAbsent(controller.id(), controller) != null) {
            throw new IllegalStateException("Duplicate ticket controller " + controller.id());
        }
    }
}
