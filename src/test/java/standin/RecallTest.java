/*
 * Gives recall, resume and abandon as spoken actions and reads their effect from her data and her
 * entity. At work, recall pauses the gather and brings her back to follow the player, and resume
 * finishes the job. While she is away on a virtual expedition, resume is ignored, recall brings
 * her back with the commission kept but inactive, and abandon drops it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;

import java.nio.file.Path;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RECALL, RESUME and ABANDON on a running commission, at work and while she is away. */
class RecallTest {
    @Test
    void recallPausesAndResumeGoesBackToWork(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            CompanionData data = CompanionData.of(g.server(), g.player().getUUID());
            Errands.tree(g, 10, 6);
            Errands.say(g, "wood please", "gather:log:6");
            // She has collected at least one log before the recall, so the pause comes partway
            // through the task.
            assertTrue(g.tickUntil(() -> data.getCommissionCollected() >= 1, 400), "she did not start");

            Errands.say(g, "come back", "recall");
            // The task line must show the gather paused, not cancelled.
            assertTrue(g.run("/whispers task status").stream().anyMatch(l -> l.contains("[task] gather:log ") && l.contains("(PAUSED)")));
            assertTrue(g.companion().isFollowEnabled());
            assertTrue(g.companion().distanceTo(g.player()) < 4.0, "she is not at the player");

            // A second tree gives her more wood to work through after the resume.
            Errands.tree(g, 14, 6);
            Errands.say(g, "carry on", "resume");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 800), "no commission_complete");
            // Her bag must hold at least the six logs that were ordered.
            assertTrue(Errands.bag(g, Blocks.OAK_LOG.asItem()) >= 6);
        }
    }

    @Test
    void awayOnlyRecallAndAbandonAreHeard(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            CompanionData data = CompanionData.of(g.server(), g.player().getUUID());
            Errands.say(g, "find iron", "gather:iron:2");
            assertTrue(g.tickUntil(() -> g.companion() == null, 100), "she did not leave");

            // RESUME is dropped while she is away.
            Errands.say(g, "keep going", "resume");
            // She is still on the expedition and still not spawned, so the resume changed nothing.
            assertTrue(data.isOnVirtualExpedition());
            assertNull(g.companion());

            Errands.say(g, "come home", "recall");
            // Checked right after the recall line, with no extra ticks waited.
            assertNotNull(g.companion(), "recall did not bring her back");
            assertFalse(data.isOnVirtualExpedition());
            // The commission survives the recall but is no longer active.
            assertTrue(data.hasCommission() && !data.isCommissionActive(), "the commission is kept, paused");

            Errands.say(g, "never mind", "abandon");
            // Abandon clears the commission but leaves her in the world.
            assertFalse(data.hasCommission());
            assertNotNull(g.companion());
        }
    }
}
