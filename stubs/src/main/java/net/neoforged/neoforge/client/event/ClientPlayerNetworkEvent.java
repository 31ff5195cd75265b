// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client joining or leaving a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * This stub carries no player or connection, unlike NeoForge's event.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
