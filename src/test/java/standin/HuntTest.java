package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUNT: she kills the cows near and collects their drops; a prey she cannot reach pauses the commission. */
class HuntTest {
    @Test
    void huntsCowsForBeef(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Two cows, one for each beef that hunt:beef:2 asks for.
            g.run("/summon minecraft:cow 10 -60 8");
            g.run("/summon minecraft:cow 12 -60 8");
            Errands.say(g, "we need food", "hunt:beef:2");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 600), "no commission_complete");

            // At least two beef, since a cow can drop more than one; the cow count only has to
            // fall below two.
            assertTrue(Errands.bag(g, Items.BEEF) >= 2);
            assertTrue(cows(g) < 2, "no cow was killed");
            assertTrue(g.companion().distanceTo(g.player()) < 4.0, "she is back at the player");
        }
    }

    // "minecraft:beef" names the same prey as "beef": she hunts the cow here instead of going away.
    @Test
    void namespacedPreyIsHuntedHere(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/summon minecraft:cow 10 -60 8");
            // The count of 1 follows the namespaced target, so the parser has to keep
            // minecraft:beef together as one prey name.
            Errands.say(g, "one cow", "hunt:minecraft:beef:1");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 600), "no commission_complete");
            assertEquals(0, cows(g));
            assertNotNull(g.companion());
        }
    }

    @Test
    void unknownPreyPausesTheCommission(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // No dragon is anywhere near, so there is no prey, and the commission is expected to
            // pause rather than finish.
            Errands.say(g, "slay it", "hunt:dragon:2");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_stuck"), 200), "no commission_stuck");
            // The status line shows the target without its count, progress 0 of 2, and the PAUSED
            // state.
            assertTrue(g.run("/whispers task status").stream().anyMatch(l -> l.contains("[task] hunt:dragon 0/2 (PAUSED)")));
            assertNotNull(g.companion(), "she stays here");
            // She keeps following the player while the commission is paused.
            assertTrue(g.companion().isFollowEnabled());
        }
    }

    /**
     * Counts living cows in the player's box grown by 40 blocks, which covers both summon points.
     */
    private static int cows(Game g) {
        return g.level().getEntitiesOfClass(Cow.class, g.player().getBoundingBox().inflate(40), Cow::isAlive).size();
    }
}
