/*
 * Starts a bare game with no daemon and checks what loading the mod leaves behind. It looks for
 * the registry ids under the zallabex namespace, the default common config written into the game
 * directory, and the built-in blueprints counted through a reload command.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Load: the game starts, the mod's registry entries, config file and built-in blueprints are there. */
class LoadTest {
    @Test
    void gameLoadsTheMod(@TempDir Path dir) throws Exception {
        Game game = Game.start("--dir", dir.toString());
        try {
            // Each id is looked up in the vanilla built-in registries; a missing key means that
            // registration did not run.
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("companion")));
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("seat")));
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id("example_block")));
            assertTrue(BuiltInRegistries.ITEM.containsKey(id("example_block")));
            assertTrue(BuiltInRegistries.ITEM.containsKey(id("example_item")));
            assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id("example_tab")));
            assertTrue(BuiltInRegistries.MENU.containsKey(id("companion")));

            // The config is written into the temp game directory on start, so its defaults can be
            // read back as plain text.
            String config = Files.readString(dir.resolve("config/zallabex-common.toml"));
            // The whole file goes into the failure message to show what was actually written.
            assertTrue(config.contains("logDirtBlock = true"), config);
            assertTrue(config.contains("magicNumber = 42"), config);
            assertTrue(config.contains("chattinessLevel = 3"), config);

            // The library loads once per process (at the first server start), so the count is asked for here.
            List<String> said = game.run("/whispers reload_blueprints");
            // Three built-in registrations in the reload output, matching the three the summary
            // line reports as available.
            assertEquals(3, said.stream().filter(l -> l.contains("[BlueprintLib] registered built-in")).count(), said.toString());
            assertTrue(said.contains("[system] Blueprints reloaded: 3 available."), said.toString());
        } finally {
            game.stop();
        }
    }

    /**
     * Builds a zallabex:path id; for example, "seat" gives zallabex:seat.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("zallabex", path);
    }
}
