/*
 * Checks the gesture verbs she can take as her reply's action. The gesture number the entity
 * reports, its riding links and her pending action are polled after each order. Held gestures
 * block other verbs, so every hug and kiss is ended with let_go before the next one. The second
 * test checks that let_go ends only gestures.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUG, KISS, HOLD_HAND, PAT and LET_GO as her reply's action. */
class GestureActionsTest {
    @Test
    void hugKissHoldHandPatAndLetGo(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/whispers say come here [ACT:hug]");
            // A hug shows as gesture number 1; a kiss as 2 and joined hands as 4, further down.
            assertTrue(g.tickUntil(() -> her.getGesture() == 1, 200), "no hug");
            g.run("/whispers say ok [ACT:let_go]"); // a held gesture refuses other verbs until let go
            assertTrue(g.tickUntil(() -> her.getGesture() == 0 && !g.player().isPassenger(), 200), "let_go kept the hug");
            // The player has to be back at floor height, -60, within 1e-6 after leaving the hug,
            // not sunk into the block.
            assertEquals(-60.0, g.player().getY(), 1e-6, "the player got off inside the floor");

            g.run("/whispers say one more [ACT:kiss]");
            assertTrue(g.tickUntil(() -> her.getGesture() == 2, 200), "no kiss");
            g.run("/whispers say ok [ACT:let_go]");
            assertTrue(g.tickUntil(() -> her.getGesture() == 0, 200), "let_go kept the kiss");

            g.run("/whispers say walk with me [ACT:hold_hand]");
            // Joined hands are held by her riding the player, so the player has to be her vehicle.
            assertTrue(g.tickUntil(() -> her.getGesture() == 4 && her.getVehicle() == g.player(), 200), "hands not joined");
            g.run("!sneak"); // crouching lets go of her hand
            assertTrue(g.tickUntil(() -> !her.isPassenger(), 200), "sneaking kept her hand");
            g.run("!sneak off");
            // Letting go by sneaking also clears her pending action.
            assertNull(her.getPendingAction());

            g.run("/whispers say good girl [ACT:pat]");
            // A pat shows as her swinging an arm.
            assertTrue(g.tickUntil(() -> her.swinging, 200), "no pat");
        }
    }

    @Test
    void letGoLeavesANonGestureTaskAlone(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/whispers debug action sit");
            assertTrue(g.tickUntil(her::isSeated, 200), "she never sat");
            g.run("/whispers say let go [ACT:let_go]");
            // Waits for any reply from her, so the let_go tag has been handled before the sit is
            // checked.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.startsWith("[system] Rin: ")), 400), "no reply");
            g.tick(40);
            // Forty ticks later she is still seated, so let_go left the sit running.
            assertTrue(her.isSeated(), "let_go ended a sit");
        }
    }
}
