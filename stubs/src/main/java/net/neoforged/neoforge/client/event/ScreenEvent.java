// Stand-in for NeoForge's ScreenEvent: events about the open screen, here typed characters.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * This stub carries no character or modifiers; NeoForge's event gives the code point and the
     * modifier keys.
     */
    public abstract static class CharacterTyped extends ScreenEvent {
        protected CharacterTyped(Screen screen) {
            super(screen);
        }

        // Before the screen handles the character; cancelling keeps it from the screen.
        public static class Pre extends CharacterTyped implements ICancellableEvent {
            public Pre(Screen screen) {
                super(screen);
            }
        }

        // After the screen left the character unused.
        public static class Post extends CharacterTyped {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
