// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed the screen of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListener> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() { return containerId; }
}
