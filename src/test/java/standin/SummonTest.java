package standin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A5: /whispers summon and /whispers despawn with the daemon running. */
class SummonTest {
    @Test
    void summonAndDespawn(@TempDir Path dir) throws Exception {
        KoaDaemon koa = KoaDaemon.start("--port", "3000", "--name", "Rin");
        Game game = Game.start("--dir", dir.toString());
        try {
            // The client says hello once the daemon answers its probe; she comes to the player then.
            assertTrue(game.tickUntil(() -> game.companion() != null, 400), "no companion after the hello");

            List<String> said = say(game, "/whispers summon");
            assertTrue(said.contains("[system] Brought to your side.") || said.contains("[system] Summoned."), said.toString());
            WhispersEntity her = game.companion();
            assertNotNull(her);
            assertTrue(her.distanceTo(game.player()) < 4.0, "she is " + her.distanceTo(game.player()) + " blocks away");

            assertTrue(say(game, "/whispers despawn").contains("[system] Slipped away."));
            assertNull(game.companion());
            assertTrue(say(game, "/whispers despawn").contains("[system] Nothing to despawn."));
        } finally {
            game.stop();
            koa.stop();
        }
    }

    private static List<String> say(Game game, String line) {
        int before = game.lines().size();
        game.run(line);
        List<String> lines = game.lines();
        return lines.subList(before, lines.size());
    }
}
