/*
 * Runs the game with the accessories mod enabled. It checks that a wearable used on the companion
 * is equipped, takes one item and yields exactly one gift chat request, shows on the sneak slots
 * screen and survives despawn and summon. It also checks that an item that cannot be worn is
 * refused.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.compat.AccessoriesCompat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the accessories stand-in, a wearable used on her is worn (a `gift` request), and kept across despawn and summon. */
class AccessoriesTest {
    private static long gifts(Played p) {
        // Counts requests by searching each one's text for the quoted gift value rather than
        // reading a parsed field.
        return p.koa.chatRequests().stream().filter(r -> r.toString().contains("\"gift\"")).count();
    }

    @Test
    void wornGiftSurvivesDespawnAndSummon(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "accessories")) {
            Game g = p.game;
            // Two poppies are held so the test can see that exactly one is taken.
            g.run("!hold minecraft:poppy 2");
            g.run("!use companion");
            assertEquals("Poppy", AccessoriesCompat.getEquippedNames(g.companion()));
            assertEquals(1, g.player().getMainHandItem().getCount(), "one poppy taken");
            // The gift request is awaited for up to 200 ticks.
            assertTrue(g.tickUntil(() -> gifts(p) == 1, 200), "no gift request");
            // Sneak + empty hand: her slots screen.
            g.run("!hold minecraft:air");
            g.run("!sneak");
            g.run("!use companion");
            g.tick(2);
            assertTrue(g.run("!screen").contains("[screen]   Button 'hat: Poppy'"), "no slots screen");
            g.run("!close");
            g.run("!sneak off");

            assertTrue(g.run("/whispers despawn").contains("[system] Slipped away."));
            g.tick(20);
            g.run("/whispers summon");
            assertEquals("Poppy", AccessoriesCompat.getEquippedNames(g.companion()), "the poppy was lost on despawn");

            g.run("!hold minecraft:stick"); // not wearable: nothing worn, no gift
            g.run("!use companion");
            g.tick(60);
            assertEquals("Poppy", AccessoriesCompat.getEquippedNames(g.companion()));
            // The stick is still in hand with a count of 1, so the refused item was not used up.
            assertEquals(1, g.player().getMainHandItem().getCount());
            // Still at most one gift request, so the stick added none.
            assertFalse(gifts(p) > 1, "a gift for a stick");
        }
    }
}
