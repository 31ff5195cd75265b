package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hello: with the daemon she comes by the configured name; without it the player is told why not. */
class HelloTest {
    /**
     * The same text is expected twice: once as a chat line with the [chat] prefix and once as the
     * summon reply with [system].
     */
    private static final String NO_KOA = "The companion app is not running, so she can't come. Start it and try again.";

    @Test
    void helloBringsHerWithTheDaemonsName(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            WhispersEntity her = game.companion();
            assertEquals("Rin", her.getName().getString());
            // Anything under four blocks counts as beside the player, and the actual distance goes
            // into the failure message.
            assertTrue(her.distanceTo(game.player()) < 4.0, "she is " + her.distanceTo(game.player()) + " blocks away");
            assertTrue(game.lines().contains("[koa] GET /api/companion-config name=Rin -> 200"), "no config request");
            assertTrue(game.lines().stream().anyMatch(l -> l.contains("[Brain] Hello from Dev: koa=alive name=Rin")));
        }
    }

    @Test
    void withoutTheDaemonSheStaysAway(@TempDir Path dir) {
        Game game = Game.start("--dir", dir.toString());
        try {
            // Three failed probes, 40 ticks apart, then the no_koa line.
            assertTrue(game.tickUntil(() -> game.lines().stream().anyMatch(l -> l.contains("[Brain] Hello from Dev: koa=down")), 400),
                    "no hello saying the daemon is down");
            assertTrue(game.lines().contains("[chat] " + NO_KOA), "no no_koa line");
            // The command's reply goes into the failure message, so a different refusal shows up
            // when the assert fails.
            List<String> said = game.run("/whispers summon");
            assertTrue(said.contains("[system] " + NO_KOA), said.toString());
            // The refused summon leaves no companion in the world.
            assertNull(game.companion());
        } finally {
            game.stop();
        }
    }
}
