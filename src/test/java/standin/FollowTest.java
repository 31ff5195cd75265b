/*
 * Checks the companion's staying and following against the player's moves, on one running game.
 * Stay is set by command; follow and stop_follow come from her replies. The local say waits for
 * each reply before the next step, so the follow mode stored in CompanionData can be read right
 * after it. The test ends by despawning her, to check the stay command when there is no companion.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stay, FOLLOW and STOP_FOLLOW: she stays put, walks after the player, and is brought over when far. */
class FollowTest {
    @Test
    void staysFollowsAndIsBroughtOver(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            WhispersEntity her = game.companion();
            assertTrue(game.run("/whispers stay").contains("[system] Staying put."));
            // A second stay is answered with a different line, so repeating the command changes
            // nothing.
            assertTrue(game.run("/whispers stay").contains("[system] Already staying put."));
            // The player goes 10 blocks off (and, below, 25): she stays.
            game.run("/tp Dev 10 -60 0");
            game.tick(100);
            assertTrue(her.distanceTo(game.player()) > 9.0, "she moved: " + her.position());

            say(game, "come along [ACT:follow]", "follow");
            // After she follows, the distance falls from about 10 blocks to under 6 within 200
            // ticks.
            assertTrue(game.tickUntil(() -> her.distanceTo(game.player()) < 6.0, 200), "she did not walk over: " + her.position());
            assertEquals(CompanionData.FollowMode.FOLLOWING, CompanionData.of(her).getFollowMode());

            // Far beyond the follow goal's reach (12 blocks): she is brought over rather than walking.
            game.run("/tp Rin 40 -60 30");
            // Three ticks are far too few to walk 42 blocks, so being under 5 blocks away proves
            // she was moved over.
            game.tick(3);
            assertTrue(her.distanceTo(game.player()) < 5.0, "not brought over: " + her.position());

            say(game, "wait here [ACT:stop_follow]", "stop_follow");
            game.run("/tp Dev 35 -60 0");
            game.tick(100);
            // The player moved 25 blocks; over 20 blocks between them shows she stayed put after
            // stop_follow.
            assertTrue(her.distanceTo(game.player()) > 20.0, "she followed: " + her.position());
            assertEquals(CompanionData.FollowMode.STAYING, CompanionData.of(her).getFollowMode());

            // Nobody to park once she is gone.
            say(game, "come on [ACT:follow]", "follow");
            game.run("/whispers despawn");
            assertTrue(game.run("/whispers stay").contains("[system] No companion to park."));
        }
    }

    /**
     * Searches only the lines printed after the command, found from the list's size taken
     * beforehand, so an older "Doing" line cannot match. The action tag is part of text here;
     * nothing is appended to it.
     */
    private static void say(Game game, String text, String action) {
        int from = game.lines().size();
        game.run("/whispers say " + text);
        assertTrue(game.tickUntil(() -> game.lines().subList(from, game.lines().size()).contains("[system] Rin: Doing " + action + "."), 200),
                "no " + action);
    }
}
