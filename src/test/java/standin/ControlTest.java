/*
 * Drives the /whispers control subcommands in one running game and checks both the chat lines they
 * print and the state behind them: the per-player quiet flag, the chattiness level saved to the
 * common TOML config file, and the companion's combat mode. All steps share one game, so their
 * order matters, because each chattiness read-back depends on the level set just before it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;
import com.zallabex.perception.WorldEventListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /whispers quiet, chatty, strong, weak: the messages, the config value written, her combat mode. */
class ControlTest {
    @Test
    void quietChattyStrongWeak(@TempDir Path dir) throws Exception {
        // Played is closed by try-with-resources, so the game shuts down even when an assertion
        // fails partway through.
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            // Quiet is a toggle: the first call turns it on and the second turns it off, so two
            // calls in a row leave the flag where it started.
            assertTrue(game.run("/whispers quiet").contains("[system] She'll keep quiet for now."));
            assertTrue(WorldEventListener.isQuietMode(game.player().getUUID()));
            assertTrue(game.run("/whispers quiet").contains("[system] She can speak freely again."));
            assertFalse(WorldEventListener.isQuietMode(game.player().getUUID()));

            assertTrue(game.run("/whispers chatty").contains("[system] Chattiness: 3 (1 = reserved, 5 = talkative)"));
            assertTrue(game.run("/whispers chatty 5").contains("[system] Chattiness 5 - full commentary mode."));
            assertTrue(Files.readString(dir.resolve("config/zallabex-common.toml")).contains("chattinessLevel = 5"));
            // Out of range: refused by the argument, the level stays.
            List<String> said = game.run("/whispers chatty 9");
            assertTrue(said.contains("[system] Integer must not be more than 5, found 9"), said.toString());
            assertTrue(game.run("/whispers chatty").contains("[system] Chattiness: 5 (1 = reserved, 5 = talkative)"));
            // The level goes back to 3 so the console check at the end can show that a refused
            // call leaves it alone.
            game.run("/whispers chatty 3");

            assertTrue(game.run("/whispers strong").contains("[system] Companion combat mode: STRONG"));
            assertEquals(CompanionData.CombatMode.STRONG, game.companion().getCombatMode());
            assertTrue(game.run("/whispers weak").contains("[system] Companion combat mode: WEAK"));
            assertEquals(CompanionData.CombatMode.WEAK, game.companion().getCombatMode());

            // The server console has no player to set these for.
            assertTrue(game.run("!console /whispers chatty 2").contains("[server] A player is required to run this command here"));
            // It still reads 3, the value restored above, so the console's attempt to set 2
            // changed nothing.
            assertTrue(game.run("/whispers chatty").contains("[system] Chattiness: 3 (1 = reserved, 5 = talkative)"));
        }
    }
}
