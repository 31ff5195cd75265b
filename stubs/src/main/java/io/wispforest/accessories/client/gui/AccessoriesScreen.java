// Stand-in for Accessories' slots screen: one line a slot of the entity's accessory containers, with what it wears there.
package io.wispforest.accessories.client.gui;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;

import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Each slot shows only as a button that does nothing when pressed, unlike the Accessories mod's
 * own screen, which has real item slots the player can take accessories from and put them into.
 */
public class AccessoriesScreen extends Screen {
    private final LivingEntity target;

    public AccessoriesScreen(LivingEntity target) {
        super(Component.literal("Accessories"));
        this.target = target;
    }

    @Override
    protected void init() {
        AccessoriesCapability cap = AccessoriesCapability.get(target);
        if (cap == null) {
            return;
        }
        int y = 20;
        for (Map.Entry<String, AccessoriesContainer> e : cap.getContainers().entrySet()) {
            var inv = e.getValue().getAccessories();
            for (int i = 0; i < inv.getContainerSize(); i++, y += 24) {
                String worn = inv.getItem(i).isEmpty() ? "empty" : inv.getItem(i).getHoverName().getString();
                addRenderableWidget(Button.builder(Component.literal(e.getKey() + ": " + worn), b -> { }).bounds(width / 2 - 75, y, 150, 20).build());
            }
        }
    }
}
