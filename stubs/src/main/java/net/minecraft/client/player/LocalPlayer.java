// Stand-in for Minecraft's LocalPlayer: the player this client controls; its messages go to the HUD.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // Tells the server the open menu's screen was closed, then forgets the menu here.
    public void closeContainer() {
        if (containerMenu != null) {
            connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        }
        // Leaves no menu at all; Minecraft's player falls back to its inventory menu and also
        // clears the screen.
        containerMenu = null;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }
}
