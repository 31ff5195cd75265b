// Stand-in for NeoForge's TicketHelper: the saved tickets a controller may keep or drop when a level loads.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class TicketHelper {
    private final Map<UUID, TicketSet> entityTickets;

    public TicketHelper(Map<UUID, TicketSet> entityTickets) {
        this.entityTickets = entityTickets;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return Collections.unmodifiableMap(entityTickets);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }
}
