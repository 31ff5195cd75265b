/*
 * Exercises the /whispers debug subcommands on one companion: setting a pending action from a verb
 * and a parameter, a lull that sends a quiet moment only while she is idle, and clearing the
 * action. The lull runs both before and after the clear so that both outcomes are seen. The second
 * run must produce a passive_observation chat request at the daemon stub.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /whispers debug action, clear and lull. */
class DebugTest {
    @Test
    void debugActionClearAndLull(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            WhispersEntity her = game.companion();
            assertTrue(game.run("/whispers debug action fly").contains("[system] Unknown verb: fly. Try mine, defend, pickup, handover."));
            // The text after the verb, "log:3", is kept whole as the action's param, while the
            // verb itself is parsed into ActionVerb.MINE.
            assertTrue(game.run("/whispers debug action mine log:3").contains("[system] [debug] pendingAction = mine:log:3"));
            assertEquals(ActionVerb.MINE, her.getPendingAction().verb());
            assertEquals("log:3", her.getPendingAction().param());

            // A pending action makes her count as busy, so the lull is declined and names the
            // verb.
            assertTrue(game.run("/whispers debug lull").contains("[system] [debug] She is busy (mine), no quiet moment sent."));
            assertTrue(game.run("/whispers debug clear").contains("[system] [debug] pendingAction cleared"));
            assertNull(her.getPendingAction());
            assertTrue(game.run("/whispers debug lull").contains("[system] [debug] Sent a quiet moment."));
            assertTrue(game.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(r -> r.has("triggerType")
                    && r.get("triggerType").getAsString().equals("passive_observation")), 100), "no passive_observation request");

            // The console has no player, so the command is refused before anything is cleared.
            assertTrue(game.run("!console /whispers debug clear").contains("[server] Run this as a player."));
        }
    }
}
