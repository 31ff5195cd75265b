/*
 * Builds up state in one game, closes the game and the daemon, then starts a second game on the
 * same temporary directory to read the state back. The first session records the world id and
 * builds a cabin in creative build mode. It then sets home, starts a log errand and pauses it by
 * summoning her, and switches her to strong combat and staying. The second session compares each
 * value, the paused task line and the guard's built-site count, and checks that she no longer
 * follows.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Persistence: her data and the ledger survive a restart of the game on the same directory. */
class PersistTest {
    @Test
    void herDataAndTheLedgerSurviveARestart(@TempDir Path dir) throws Exception {
        // Declared outside the first try so the values outlive that session and can be compared
        // after the restart.
        String worldId;
        BlockPos home;
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            worldId = CompanionLedger.get(game.server()).worldId();
            game.run("/whispers buildmode creative");
            say(game, "build here [ACT:build:small_cabin]", "build:small_cabin");
            game.run("!click Build it");
            // 1500 ticks, 75 seconds, are allowed for the creative build. The count is read from
            // the ledger, which the second session must still report.
            assertTrue(game.tickUntil(() -> CompanionLedger.get(game.server()).builtSiteCount() == 1, 1500), "the cabin was not built");

            say(game, "this is home [ACT:set_home]", "set_home");
            CompanionData data = CompanionData.of(game.server(), game.player().getUUID());
            home = data.getHome();
            assertNotNull(home);
            say(game, "bring logs [ACT:gather:oak_log:20]", "gather:oak_log:20");
            // Called back: the errand is shelved with its progress.
            game.run("/whispers summon");
            String task = game.run("/whispers task status").get(1);
            // She is summoned right after the order, before collecting anything, so progress reads
            // 0/20.
            assertTrue(task.startsWith("[system] [task] gather:oak_log 0/20 (PAUSED)"), task);
            game.run("/whispers strong");
            game.run("/whispers stay");
        }

        // The same directory is used with a new daemon and a new game, so only what was written to
        // disk can carry over.
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            CompanionData data = CompanionData.of(game.server(), game.player().getUUID());
            assertEquals(worldId, CompanionLedger.get(game.server()).worldId());
            assertEquals(home, data.getHome());
            assertEquals(CompanionData.FollowMode.STAYING, data.getFollowMode());
            assertEquals(CompanionData.CombatMode.STRONG, data.getCombatMode());
            assertEquals(CompanionData.BuildMode.CREATIVE, data.getBuildMode());
            List<String> status = game.run("/whispers task status");
            // The paused errand must come back with the same progress, not restarted or dropped.
            assertTrue(status.get(1).startsWith("[system] [task] gather:oak_log 0/20 (PAUSED)"), status.toString());
            // The world's clock went on from where it stopped, so time since progress is not negative.
            assertTrue(status.get(1).matches(".* \\d+s since progress.*"), status.toString());
            game.run("!look 0 -61 0");
            List<String> guard = game.run("/whispers guard");
            assertTrue(guard.get(1).endsWith("[built sites: 1]"), guard.toString());
            // Spawned again, she still stays put.
            var her = game.companion().position();
            game.run("!walk 10 30");
            game.tick(60);
            assertTrue(game.companion().position().distanceTo(her) < 1, "she followed: " + game.companion().position());
        }
    }

    private static void say(Game game, String text, String action) {
        // Only lines after this point are searched, so an earlier "Doing" line for the same action
        // cannot satisfy the wait.
        int from = game.lines().size();
        game.run("/whispers say " + text);
        assertTrue(game.tickUntil(() -> game.lines().subList(from, game.lines().size()).contains("[system] Rin: Doing " + action + "."), 300),
                "no " + action);
    }
}
