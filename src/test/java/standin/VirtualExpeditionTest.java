/*
 * Checks virtual expeditions. A gather or hunt errand makes the companion leave the world, and
 * CompanionData records the game tick at which she is due back. The first test ticks to just
 * before and just after that tick and expects her to come back with three raw iron. The second
 * ends the wait early with "/whispers task return" and expects her back beside the player with the
 * bones.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;

import java.nio.file.Path;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Virtual expedition: an ore (or a hostile's drop) sends her away; she comes back with it when the time is up or on /w task return. */
class VirtualExpeditionTest {
    @Test
    void oreGatherReturnsWhenTheTimeIsUp(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.say(g, "get iron", "gather:iron:3");
            assertTrue(g.tickUntil(() -> g.companion() == null, 100), "she did not leave");
            CompanionData data = CompanionData.of(g.server(), g.player().getUUID());
            assertTrue(data.isOnVirtualExpedition());
            // The wait is the ticks left until her due tick, measured on overworld game time.
            long wait = data.getCommissionVirtualUntilTick() - g.server().overworld().getGameTime();
            // Iron is in the shortest wait tier, 3600 to 6000 ticks of overworld game time.
            assertTrue(wait > 3000 && wait <= 6000, "wait " + wait);

            // For example, with a wait of 4000 this ticks to 3960, where she must still be away.
            // The next 80 ticks reach 4040, 40 past her due tick.
            g.tick((int) wait - 40);
            assertNull(g.companion(), "back before her time");
            g.tick(80);
            assertNotNull(g.companion(), "not back when the time was up");
            // The errand asked for 3, and exactly 3 raw iron must be in her bag.
            assertEquals(3, Errands.bag(g, Items.RAW_IRON));
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 100));
        }
    }

    @Test
    void hostileDropHuntEndsEarlyOnTaskReturn(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.say(g, "get bones", "hunt:bone:2");
            assertTrue(g.tickUntil(() -> g.companion() == null, 100), "she did not leave");
            // While she is away the hunt shows no bones yet and is still ACTIVE.
            assertTrue(g.run("/whispers task status").stream().anyMatch(l -> l.contains("[task] hunt:bone 0/2 (ACTIVE)")));

            assertTrue(g.run("/whispers task return").contains("[system] [task] expedition wait ended, she is on her way back"));
            // Ending the wait early must bring her back within 60 ticks, carrying the full count.
            assertTrue(g.tickUntil(() -> g.companion() != null, 60), "she did not come back");
            assertEquals(2, Errands.bag(g, Items.BONE));
            assertTrue(g.companion().distanceTo(g.player()) < 4.0);
        }
    }
}
