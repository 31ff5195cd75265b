/*
 * Checks the gather commission and the task commands through the shared Errands helpers. A test
 * places a tree when it needs one, gives a gather:item:count tag, and waits for the
 * commission_complete trigger or reads the commission directly. The task commands show, add to and
 * end the active quota, and must refuse when no commission or expedition is active.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GATHER: she collects n of something near for a commission and comes back; /w task status|grant|return. */
class GatherTest {
    @Test
    void gathersLogsAndComesBack(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // A tree whose trunk stands at (8, -60, 6). mistakesStartNothing checks that block to
            // prove nothing was cut.
            Errands.tree(g, 8, 6);
            Errands.say(g, "bring me wood", "gather:log:3");
            // Right after the order, the status line shows the log quota as count/3 and ACTIVE.
            assertTrue(g.run("/whispers task status").stream().anyMatch(l -> l.contains("[task] gather:log ") && l.contains("/3 (ACTIVE)")));
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 600), "no commission_complete");

            assertTrue(Errands.bag(g, Blocks.OAK_LOG.asItem()) >= 3);
            // Finishing includes walking back: she must end within 4 blocks of the player.
            assertTrue(g.companion().distanceTo(g.player()) < 4.0, "she is back at the player");
            // A finished commission is cleared, so the status reports none.
            assertTrue(g.run("/whispers task status").contains("[system] [task] No active commission."));
        }
    }

    @Test
    void gathersDirtFromTheGrass(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.say(g, "some dirt please", "gather:dirt:5");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 600), "no commission_complete");
            // The count is printed in the failure message, to show how short of 5 she fell.
            assertTrue(Errands.bag(g, Blocks.DIRT.asItem()) >= 5, "dirt: " + Errands.bag(g, Blocks.DIRT.asItem()));
            // Dug grass has to arrive as dirt; no grass blocks are kept in the bag.
            assertEquals(0, Errands.bag(g, Blocks.GRASS_BLOCK.asItem()), "grass blocks in her bag");
        }
    }

    @Test
    void grantCountsTowardTheQuotaAndCompletesIt(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.tree(g, 8, 6);
            Errands.say(g, "lots of wood", "gather:log:20");
            List<String> said = g.run("/whispers task grant 2");
            // A grant of 2 reports the new total against the quota of 20; the total is matched as
            // any number.
            assertTrue(said.stream().anyMatch(l -> l.matches("\\[system\\] \\[task\\] granted \\+2 -> \\d+/20")), said.toString());
            // Granting 30 takes the total past 20, which completes the quota at once instead of
            // being refused.
            said = g.run("/whispers task grant 30");
            assertTrue(said.stream().anyMatch(l -> l.contains("/20 COMPLETE")), said.toString());
            assertFalse(Errands.commission(g));
            g.tick(40);
            // After a completed quota, 40 ticks are enough for her to be following the player
            // again.
            assertTrue(g.companion().isFollowEnabled(), "she follows again");
        }
    }

    @Test
    void mistakesStartNothing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.tree(g, 8, 6);
            // A count of 0 and a missing count are dropped by the dispatcher.
            Errands.say(g, "none", "gather:log:0");
            Errands.say(g, "some", "gather:log");
            assertFalse(Errands.commission(g));
            assertTrue(g.run("/whispers task grant 3").contains("[system] [task] No active commission to grant to."));
            assertTrue(g.run("/whispers task return").contains("[system] [task] She is not away on an expedition."));
            // The trunk block is still a log, so neither dropped order sent her out cutting.
            assertTrue(g.level().getBlockState(new net.minecraft.core.BlockPos(8, -60, 6)).is(Blocks.OAK_LOG));
        }
    }
}
