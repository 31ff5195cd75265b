// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection; sent packets are kept for the client side to read.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Takes the packets sent since the last call. */
    public List<Packet<?>> drainSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Moves at once; the real listener sends a position packet and awaits the client's
        // confirmation.
        player.moveTo(x, y, z, yRot, xRot);
    }
}
