/*
 * Drives the gesture wheel through simulated key, mouse and look input, aimed at the companion or
 * at another player. The holdAndPick helper opens the wheel by holding its key, hovers a slice,
 * and releases the key to pick it. The tests then check gesture numbers, riding links, action bar
 * and screen lines, and daemon requests. A gesture at another player goes through an ask screen
 * shown to that player, and a bond is made only when that player accepts.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gesture wheel, held or tapped, aimed at her or at a second player (invite, ask screen, bond). */
class GestureWheelTest {
    /**
     * Key mapping name sent with !keydown and !keyup to hold or release the wheel key.
     */
    private static final String KEY = "zallabex.gesture_wheel";
    private static final String TOP = "!mouse 213 40"; // the top slice: Hug
    private static final String TOP_LEFT = "!mouse 0 0"; // the last slice: Let go

    /** Holds the key, moves toward a slice, lets go. */
    static List<String> holdAndPick(Game g, String target, String mouse) {
        g.run("!look " + target);
        g.run("!keydown " + KEY);
        g.tick(3);
        assertTrue(g.minecraft().screen instanceof com.zallabex.client.hub.GestureWheelScreen, "no wheel");
        g.run(mouse);
        g.tick(1);
        List<String> out = g.run("!keyup " + KEY);
        g.tick(5);
        return out;
    }

    @Test
    void wheelAtHerHeldAndTapped(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // Releasing the key over a slice closes the wheel at once.
            assertTrue(holdAndPick(g, "companion", TOP).contains("[screen] closed"));
            assertTrue(g.tickUntil(() -> her.getGesture() == 1, 200), "no hug from the held wheel");
            // Her reply to the hug carries it again: let go only once it has come, or it starts the hug anew.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.contains("gesture: hug.")), 400), "no reply to the hug");

            holdAndPick(g, "companion", TOP_LEFT);
            // The last slice, Let go, ends the hug; the gesture number returns to 0.
            assertTrue(g.tickUntil(() -> her.getGesture() == 0, 100), "let go did not end the hug");

            // A tap: the key comes up at once with nothing hovered; the wheel stays, a click picks.
            g.run("!look companion");
            g.run("!keydown " + KEY);
            g.tick(1);
            g.run("!keyup " + KEY);
            g.tick(10);
            // Ten ticks after a quick release the wheel is still open, waiting for a click.
            assertTrue(g.minecraft().screen instanceof com.zallabex.client.hub.GestureWheelScreen, "a tap closed the wheel");
            g.run(TOP);
            // Clicking over the top slice closes the wheel and starts the hug, as the held pick
            // did.
            assertTrue(g.run("!mouseclick").contains("[screen] closed"));
            assertTrue(g.tickUntil(() -> her.getGesture() == 1, 200), "no hug from the tapped wheel");
        }
    }

    @Test
    void handsPickedOnTheWheelStayJoinedThroughHerReply(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            holdAndPick(g, "companion", "!mouse 289 95"); // the second slice: Hold hands
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.contains("gesture: hold_hand.")), 200), "no reply to the gesture");
            // Hands stay joined after her reply to the gesture; the failure message shows her
            // pending action.
            assertTrue(g.tickUntil(() -> her.getGesture() == 4 && her.getVehicle() == g.player(), 200), "hands not joined: " + her.getPendingAction());
        }
    }

    @Test
    void wheelAtAnotherPlayerInvitesAndBonds(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!login Bob");
            // The second player is found by profile name, so its riding state can be checked after
            // the bond.
            Entity bob = g.server().getPlayerList().getPlayers().stream()
                    .filter(x -> x.getGameProfile().getName().equals("Bob")).findFirst().orElseThrow();
            List<String> asked = holdAndPick(g, "Bob", TOP);
            // A gesture aimed at a player does not act at once: the sender sees a waiting line
            // until the other player answers.
            assertTrue(g.lines().contains("[actionbar] Waiting for Bob to answer..."), asked.toString());

            holdAndPick(g, "Bob", TOP); // a second invite while the first waits
            assertTrue(g.lines().contains("[actionbar] Bob is busy."));

            List<String> screen = g.run("!as Bob !screen");
            // The other player is shown an ask screen naming the gesture the sender picked.
            assertTrue(screen.contains("[screen] 'Dev wants to hug you' (GestureAskScreen)"), screen.toString());
            g.run("!as Bob !click Accept");
            // Accepting joins them with the second player riding the sender, as a hug bond.
            assertTrue(g.tickUntil(() -> bob.getVehicle() == g.player(), 40), "no hug bond");

            holdAndPick(g, "Bob", TOP_LEFT);
            // Let go on the wheel ends the bond between the two players as well.
            assertTrue(g.tickUntil(() -> !bob.isPassenger(), 40), "the bond did not end");
        }
    }

    @Test
    void aGestureAtSomeoneElsesCompanionIsRefused(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // Sets up a fake party with a second player and a companion. The teleport puts that
            // companion two blocks away, so the look can land on it.
            g.run("/whispers party fake Bob Mia");
            g.run("/tp Mia 2 -60 0");
            g.tick(2);
            holdAndPick(g, "Mia", TOP);
            // A gesture at a companion the sender does not own is refused in the action bar.
            assertTrue(g.lines().contains("[actionbar] Only her owner can do that."));
            g.tick(40);
            assertEquals(0, her.getGesture());
            assertNull(her.getPendingAction());
            // The refusal leaves her without gesture or pending action, and no player_gesture
            // request reaches the daemon.
            assertFalse(p.koa.chatRequests().stream().anyMatch(r -> r.toString().contains("player_gesture")));
        }
    }
}
