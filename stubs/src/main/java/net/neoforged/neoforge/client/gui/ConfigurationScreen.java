// Stand-in for NeoForge's ConfigurationScreen: the generated config screen of a mod.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.parent = parent;
        this.mod = mod;
    }

    private final ModContainer mod;

    // A button for each of the mod's config files, by type, and Done back to the screen it came from.
    @Override
    protected void init() {
        int y = height / 4;
        for (var entry : net.neoforged.fml.config.ConfigTracker.INSTANCE.configSets().entrySet()) {
            for (net.neoforged.fml.config.ModConfig config : entry.getValue()) {
                if (config.getModId().equals(mod.getModId())) {
                    String type = entry.getKey().name().charAt(0) + entry.getKey().name().substring(1).toLowerCase(java.util.Locale.ROOT);
                    // This stub's buttons do nothing when pressed; NeoForge's screen opens an
                    // editor for that config's values.
                    addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal(type + " Settings (" + config.getFileName() + ")"), b -> {
                    }).bounds(width / 2 - 100, y, 200, 20).build());
                    y += 24;
                }
            }
        }
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
