// Stand-in for Minecraft's ClientboundSetPassengersPacket: a vehicle id and its passengers' ids.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> list = vehicle.getPassengers();
        this.passengers = new int[list.size()];
        for (int i = 0; i < passengers.length; i++) passengers[i] = list.get(i).getId();
    }

    public int getVehicle() { return vehicle; }
    public int[] getPassengers() { return passengers; }
}
