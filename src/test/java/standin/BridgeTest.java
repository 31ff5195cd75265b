/*
 * Checks the debug bridge command from end to end. With the daemon running, it reports the size
 * round trips and a /health answer carried through the player's client. From the console it
 * demands a player. Without the daemon, the /health request fails with a reason.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /whispers debug bridge: the codec round trips and the /health request through the player's client. */
class BridgeTest {
    @Test
    void bridgeSelfTestReachesTheDaemon(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            List<String> said = game.run("/whispers debug bridge");
            // The think and hello lines carry sizes that vary, so they are matched by pattern,
            // while the thought line is compared exactly.
            assertTrue(said.stream().anyMatch(l -> l.matches("\\[system\\] \\[bridge\\] think .* KB ok")), said.toString());
            assertTrue(said.contains("[system] [bridge] thought 30008 B of 32767 ok"), said.toString());
            assertTrue(said.stream().anyMatch(l -> l.matches("\\[system\\] \\[bridge\\] hello \\d+ B ok")), said.toString());
            // The /health line comes after the command's direct output, so ticks run for up to 200
            // until it appears.
            assertTrue(game.tickUntil(() -> game.lines().stream()
                    .anyMatch(l -> l.matches("\\[system\\] \\[bridge\\] KOA /health -> HTTP 200 in \\d+ ms")), 200), "no /health line");

            // From the server console there is no player to carry the request.
            assertTrue(game.run("!console /whispers debug bridge").contains("[server] A player is required to run this command here"));
        }
    }

    @Test
    void withoutTheDaemonTheHealthRequestIsNotAnswered(@TempDir Path dir) {
        // Started directly rather than through Played, so no daemon answers; with no
        // try-with-resources here, the finally block stops the game.
        Game game = Game.start("--dir", dir.toString());
        try {
            // Waits up to 400 ticks for the startup line that shows the daemon down before running
            // the command.
            assertTrue(game.tickUntil(() -> game.lines().stream().anyMatch(l -> l.contains("Hello from Dev: koa=down")), 400));
            game.run("/whispers debug bridge");
            // The request waits 5 s for a hello that does not come, then the sweep fails it.
            assertTrue(game.tickUntil(() -> game.lines().stream().anyMatch(l -> l.startsWith("[system] [bridge] KOA /health -> ")), 200),
                    "no /health line");
            String line = game.lines().stream().filter(l -> l.startsWith("[system] [bridge] KOA /health -> ")).findFirst().get();
            // The failure line must name the missing hello and also end with the hint for the
            // player.
            assertTrue(line.contains("no KOA said hello") && line.endsWith("(your KOA has not said hello)"), line);
        } finally {
            game.stop();
        }
    }
}
