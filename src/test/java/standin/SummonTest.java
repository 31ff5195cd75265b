/*
 * Checks the summon and despawn commands against a running daemon. Summoning must put the
 * companion within 4 blocks of the player. The first despawn must remove her, and a second despawn
 * must report that there is nothing left to remove.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /whispers summon and /whispers despawn with the daemon running. */
class SummonTest {
    @Test
    void summonAndDespawn(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            List<String> said = game.run("/whispers summon");
            // Either reply counts, since the test does not fix which of the two messages summoning
            // gives at start.
            assertTrue(said.contains("[system] Brought to your side.") || said.contains("[system] Summoned."), said.toString());
            WhispersEntity her = game.companion();
            assertNotNull(her);
            assertTrue(her.distanceTo(game.player()) < 4.0, "she is " + her.distanceTo(game.player()) + " blocks away");

            assertTrue(game.run("/whispers despawn").contains("[system] Slipped away."));
            assertNull(game.companion());
            // With no companion left, despawn reports that instead of failing.
            assertTrue(game.run("/whispers despawn").contains("[system] Nothing to despawn."));
        }
    }
}
