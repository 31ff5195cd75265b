// Stand-in for Minecraft's MenuScreens: how a screen is built for an opened container menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    /**
     * U is bounded by Screen only: with Minecraft's "Screen & MenuAccess<T>" bound javac cannot type an implicit
     * lambda passed as a constructor, which ZallaBexClient does.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
