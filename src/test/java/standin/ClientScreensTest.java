/*
 * Runs client screen checks inside a session. One opens the companion's backpack on a non-Windows
 * platform and checks that the IME guard logs nothing. The other opens this mod's configuration
 * screen, checks its button and closes it, then shows that a mod with no factory reports no
 * screen.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IME guard stands down off Windows; the mod's config screen factory opens its configuration screen. */
class ClientScreensTest {
    @Test
    void theImeGuardStandsDownOffWindows(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The test only means something off Windows, and on Windows it stops here.
            assertTrue(Util.getPlatform() != Util.OS.WINDOWS);
            // A container screen with no text field is where the guard would detach the IME on Windows.
            g.run("!use Rin");
            g.tick(2);
            g.run("!click Backpack");
            g.tick(5);
            // The "[screen] opened" line naming CompanionScreen confirms the backpack screen is
            // what opened.
            assertTrue(g.lines().stream().anyMatch(l -> l.startsWith("[screen] opened") && l.contains("(CompanionScreen)")), g.lines().toString());
            g.tick(20);
            // Had it not stood down it would have called imm32 (and, failing here, said so).
            assertFalse(g.lines().stream().anyMatch(l -> l.contains("[IME]")), "the IME guard acted");
        }
    }

    @Test
    void theConfigButtonOpensTheModsConfigurationScreen(@TempDir Path dir) throws Exception {
        // The patpat mod is loaded as a mod that registered no config screen factory.
        try (Played p = Played.start(dir, "--mods", "patpat")) {
            Game g = p.game;
            List<String> shown = g.run("!modconfig zallabex");
            assertTrue(shown.stream().anyMatch(l -> l.startsWith("[screen] opened") && l.endsWith("(ConfigurationScreen)")), shown.toString());
            shown = g.run("!screen");
            // The config screen must list the button for zallabex-common.toml.
            assertTrue(shown.contains("[screen]   Button 'Common Settings (zallabex-common.toml)'"), shown.toString());
            g.run("!click Done");
            assertTrue(g.lines().contains("[screen] closed"));
            // A mod that registered no factory has no config screen to open.
            assertTrue(g.run("!modconfig patpat").contains("[screen] patpat has no config screen (its Config button is greyed out)"));
        }
    }
}
