// Stand-in for Minecraft's Gui (HUD): the action bar text and the chat; what it shows is printed.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    @Nullable
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
    }

    /** Shows the action bar text for 60 ticks; the same text set again while shown is not printed again. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        String text = message.getString();
        if (overlayMessageTime <= 0 || overlayMessageString == null || !text.equals(overlayMessageString.getString())) {
            // Prints the text to standard output instead of drawing it on the HUD as Minecraft
            // does.
            System.out.println("[actionbar] " + text);
        }
        overlayMessageString = message;
        overlayMessageTime = 60;
    }

    public void tick(boolean paused) {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    public ChatComponent getChat() {
        return chat;
    }
}
