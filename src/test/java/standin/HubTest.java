/*
 * Runs the companion hub screen end to end. The hub key opens it, and each press goes through
 * !click, two ticks for the server to answer, and a fresh !screen dump. Labels follow her state,
 * so each step clicks the label the previous step produced. The CompanionData handle, the
 * quiet-mode flag and the config file are read alongside, which confirms that the server-side
 * state changed and not only the label.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;
import com.zallabex.perception.WorldEventListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub: the hub key opens the panel with her state; each button acts and the fresh state comes back. */
class HubTest {
    @Test
    void hubButtonsActAndShowTheNewState(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            // Fetched once for the player's UUID and read after the presses below; those asserts
            // pass only if it shows the changes the buttons made.
            CompanionData data = CompanionData.of(game.server(), game.player().getUUID());
            game.run("!key key.zallabex.hub");
            // Two ticks let the key press open the screen before it is listed.
            game.tick(2);
            List<String> widgets = game.run("!screen");
            // The first dumped line is skipped. The expected rest gives each widget's type and
            // label in order, with chattiness at 3 as in the default config.
            assertEquals(List.of("[screen] 'Companion' (CompanionHubScreen)", "[screen]   Button 'Backpack'",
                    "[screen]   Button 'Stay here'", "[screen]   Button 'Quiet: Off'", "[screen]   ChattySlider 'Chattiness: 3'",
                    "[screen]   Button 'Combat: Weak'", "[screen]   Button 'Build mode: Auto'", "[screen]   Button 'Send her away'"),
                    widgets.subList(1, widgets.size()));

            // Stay and follow share one button: a press flips both its label and the follow mode.
            assertTrue(press(game, "Stay here").contains("[screen]   Button 'Follow me'"));
            assertEquals(CompanionData.FollowMode.STAYING, data.getFollowMode());
            assertTrue(press(game, "Follow me").contains("[screen]   Button 'Stay here'"));
            assertTrue(press(game, "Quiet: Off").contains("[screen]   Button 'Quiet: On'"));
            assertTrue(WorldEventListener.isQuietMode(game.player().getUUID()));
            // Quiet mode is turned back off so it does not carry into the later presses.
            press(game, "Quiet: On");
            // The @0.75 suffix moves the slider to that fraction of its range, which here gives
            // level 4. The level is also written back to the common config file.
            assertTrue(press(game, "Chattiness @0.75").contains("[screen]   ChattySlider 'Chattiness: 4'"));
            assertTrue(Files.readString(dir.resolve("config/zallabex-common.toml")).contains("chattinessLevel = 4"));
            assertTrue(press(game, "Combat: Weak").contains("[screen]   Button 'Combat: Strong'"));
            assertEquals(CompanionData.CombatMode.STRONG, data.getCombatMode());
            assertTrue(press(game, "Build mode: Auto").contains("[screen]   Button 'Build mode: Survival'"));
            assertEquals(CompanionData.BuildMode.SURVIVAL, data.getBuildMode());

            // Despawn asks first; the question lapses after three seconds.
            game.run("!click Send her away");
            assertTrue(game.run("!screen").contains("[screen]   Button 'Really send her away?'"));
            // 61 ticks is just past three seconds at 20 ticks a second, so the confirm label goes
            // back and she stays.
            game.tick(61);
            assertTrue(game.run("!screen").contains("[screen]   Button 'Send her away'"));
            assertNotNull(game.companion());
            // The second attempt is confirmed within the window, so she is removed and the button
            // offers Summon in her place.
            game.run("!click Send her away");
            assertTrue(press(game, "Really send her away?").contains("[screen]   Button 'Summon'"));
            assertNull(game.companion());
            // Summon brings her back, and the panel returns to its full layout, which starts at
            // Backpack.
            assertTrue(press(game, "Summon").contains("[screen]   Button 'Backpack'"));
            assertNotNull(game.companion());
            // After !close, the !screen dump reports none.
            game.run("!close");
            assertTrue(game.run("!screen").contains("[screen] none"));
        }
    }

    // Presses the button, lets the server answer, and returns the panel as it now shows.
    private static List<String> press(Game game, String label) {
        game.run("!click " + label);
        game.tick(2);
        return game.run("!screen");
    }
}
