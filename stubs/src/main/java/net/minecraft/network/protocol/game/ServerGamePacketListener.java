// Stand-in for Minecraft's ServerGamePacketListener: the server side of a game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
