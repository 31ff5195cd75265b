/*
 * Tests feeding through the player's use action on the companion. A held food is eaten one at a
 * time and announced on the action bar, and then a chat request mentioning "fed" should reach the
 * daemon stub. A reply carrying return_food then gives the eaten item back. A held item that is
 * not food must change nothing and send no request.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Food used on her feeds her ("Fed X"), the batched `fed` request follows; RETURN_FOOD gives a copy back. */
class FeedTest {
    @Test
    void feedThenReturnFood(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!hold minecraft:bread 3");
            List<String> said = g.run("!use companion");
            assertTrue(said.contains("[actionbar] Fed bread"), said.toString());
            // Three bread were held and one was eaten, which leaves two.
            assertEquals(2, g.player().getMainHandItem().getCount(), "one bread eaten");
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(r -> r.toString().contains("\"fed\"")), 200),
                    "no fed request");

            g.run("/whispers say thanks [ACT:return_food]");
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream().anyMatch(e -> e.toString().contains("food_returned")), 400),
                    "no food_returned");
            assertEquals(Items.BREAD, g.player().getMainHandItem().getItem());
            // The two bread left plus the one returned make three, back in the main hand.
            assertEquals(3, g.player().getMainHandItem().getCount(), "the bread did not come back");
        }
    }

    @Test
    void somethingSheCannotEatIsNotFed(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!hold minecraft:cobblestone 5");
            List<String> said = g.run("!use companion");
            assertFalse(said.stream().anyMatch(l -> l.startsWith("[actionbar] Fed")), said.toString());
            assertEquals(5, g.player().getMainHandItem().getCount());
            g.tick(60);
            // Sixty ticks give a batched request time to go out, so its absence shows that none
            // was made.
            assertFalse(p.koa.chatRequests().stream().anyMatch(r -> r.toString().contains("\"fed\"")), "fed request for a stone");
        }
    }
}
