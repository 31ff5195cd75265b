// Stand-in for Minecraft's ChatComponent: chat lines the player sees, printed one a line.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        // Only printed; nothing is kept for display.
        System.out.println("[chat] " + message.getString());
    }
}
