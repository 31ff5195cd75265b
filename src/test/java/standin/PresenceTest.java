/*
 * Checks four behaviours of her presence in the world. Her chunk tickets move with her on a
 * commission and are dropped when it ends. She follows the player across dimensions and after a
 * teleport. She leaves and returns with the player's logout and login. A second player's use on
 * her is refused. The chunk checks read the "!chunks" output through a helper that keeps only its
 * "[chunks]" lines, and her() finds her entity whatever level she is in.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chunk loading on a commission; her presence through a dimension change, /tp, logout and login; a stranger's click. */
class PresenceTest {
    @Test
    void chunkTicketsFollowHerOnACommissionAndAreReleased(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Before any errand, nothing is force-loaded.
            assertTrue(g.run("!chunks").contains("[chunks] none forced"));
            Errands.tree(g, 20, 4); // in the next chunk east
            Errands.say(g, "bring me wood", "gather:log:3");
            // Nine tickets form the 3-by-3 square of chunks around chunk 0,0, where she starts.
            assertTrue(g.tickUntil(() -> chunks(g).stream().anyMatch(l -> l.contains(": 9 chunks [-1,-1, -1,0, -1,1, 0,-1, 0,0, 0,1, 1,-1, 1,0, 1,1]")), 200), "no tickets around her");
            // Block x 20 lies in chunk 1, at 16 blocks a chunk. Once she reaches the tree, the
            // square shifts one chunk east to x 0 to 2, with z -1 to 1.
            assertTrue(g.tickUntil(() -> chunks(g).stream().anyMatch(l -> l.contains("[0,-1, 0,0, 0,1, 1,-1, 1,0, 1,1, 2,-1, 2,0, 2,1]")), 600),
                    "her tickets did not follow her to the tree: " + chunks(g));
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 1200), "no commission_complete");
            // Once the commission completes, all tickets must be released within 100 ticks.
            assertTrue(g.tickUntil(() -> chunks(g).contains("[chunks] none forced"), 100), "tickets kept after the commission");
        }
    }

    @Test
    void sheFollowsThroughDimensionsAndTeleportsAndComesBackAfterALogout(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!dim nether");
            // her() may return null during the wait, so it is checked before her dimension is
            // read.
            assertTrue(g.tickUntil(() -> her(g) != null && her(g).level().dimension() == Level.NETHER, 40), "she stayed behind");
            assertTrue(her(g).distanceTo(g.player()) < 4.0);
            g.run("!dim overworld");
            assertTrue(g.tickUntil(() -> her(g) != null && her(g).level().dimension() == Level.OVERWORLD, 40), "she stayed in the nether");
            // The teleport moves the player about 42 blocks, too far to walk in the 40 ticks
            // allowed. Being within 4 blocks therefore shows she was brought along.
            g.run("/tp 30 -60 30");
            assertTrue(g.tickUntil(() -> her(g) != null && her(g).distanceTo(g.player()) < 4.0, 40), "she was not brought after the /tp");

            g.run("!logout Dev");
            // Checked at once, with no tick between the logout and the lookup.
            assertNull(her(g), "she stayed in the world without her player");
            CompanionData data = CompanionData.of(g.server(), g.player().getUUID());
            // Her saved last position must be near the teleport target, with x within 3 of 30.
            assertEquals(30, data.getLastPosition().getX(), 3);
            g.run("!login Dev");
            // 400 ticks is the same allowance Played.start gives for her first arrival.
            assertTrue(g.tickUntil(() -> g.companion() != null, 400), "she did not come back at login");
            assertTrue(g.companion().distanceTo(g.player()) < 4.0);
        }
    }

    @Test
    void aStrangersClickIsRefused(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!login Mallory");
            List<String> said = g.run("!as Mallory !use Rin");
            // The refusal is found in the game's log lines. The command's own output is shown only
            // if the assertion fails.
            assertTrue(g.lines().stream().anyMatch(l -> l.contains("[Party] Mallory tried to touch Dev's companion; refused")), said.toString());
            g.tick(5);
            // Five ticks give a screen time to open, and the log must show none.
            assertFalse(g.lines().stream().anyMatch(l -> l.contains("[screen] opened")), "a hub opened for the stranger's click");
        }
    }

    private static List<String> chunks(Game g) {
        return g.run("!chunks").stream().filter(l -> l.startsWith("[chunks]")).toList();
    }

    // Her entity in any level, or null.
    private static WhispersEntity her(Game g) {
        return com.zallabex.presence.CompanionPresence.findFor(g.server(), g.player().getUUID());
    }
}
