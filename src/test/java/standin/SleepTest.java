/*
 * Checks that the companion sleeps and wakes alongside the player. Beds are placed with setblock,
 * the time is set to night, and the player lies down with "!sleep". She must take the free bed,
 * and the skipped night must wake her. Other tests cover nightfall arriving while she is already
 * walking to a bed, about how often she brings breakfast over 40 nights, and what happens when she
 * has no bed or is woken by a reply carrying a wake_up action. Each test polls her state with
 * bounded tick loops, so a condition that never comes true fails the test instead of hanging it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** At night she sleeps in the free bed beside the player's, wakes with the morning; WAKE_UP gets her up. */
class SleepTest {
    // A bed facing north: its foot at x z, its head at x z-1.
    private static void bed(Game g, int x, int z) {
        g.run("/setblock " + x + " -60 " + z + " minecraft:red_bed[part=foot,facing=north]");
        g.run("/setblock " + x + " -60 " + (z - 1) + " minecraft:red_bed[part=head,facing=north]");
    }

    private static void beds(Game g) {
        // The player always takes the bed at x -2, which leaves the one at x 2 as hers.
        bed(g, 2, 3);
        bed(g, -2, 3);
    }

    @Test
    void sleepsInTheFreeBedAndWakesAtMorning(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            beds(g);
            // By day the sleep command answers with a line containing "only at night", and the
            // player stays up.
            assertTrue(g.run("!sleep -2 -60 3").stream().anyMatch(l -> l.contains("only at night")), "slept by day");
            assertFalse(g.player().isSleeping());

            g.run("/time set night");
            g.run("!sleep -2 -60 3"); // going to bed starts her SLEEP by itself
            assertTrue(g.tickUntil(her::isSleeping, 200), "she never went to bed");
            // Her sleeping position is the head half of the free bed: the foot is at z 3, so the
            // head is at z 2.
            assertEquals(new BlockPos(2, -60, 2), her.getSleepingPos().orElseThrow(), "not the free bed");

            assertTrue(g.tickUntil(() -> !her.isSleeping(), 200), "she slept through the morning");
            // A night lasts far longer than 200 ticks. A day time under 1000 (mod 24000) therefore
            // means the night was skipped, not ticked through.
            assertTrue(g.level().getDayTime() % 24000 < 1000, "night was not skipped: " + g.level().getDayTime());
            // The bed's OCCUPIED flag must be cleared when she gets up, so the bed does not stay
            // marked as taken.
            assertFalse(g.level().getBlockState(new BlockPos(2, -60, 2)).getValue(net.minecraft.world.level.block.BedBlock.OCCUPIED));
            assertTrue(her.getPendingAction() == null || her.getPendingAction().verb() == ActionVerb.HANDOVER,
                    "after waking: " + her.getPendingAction()); // breakfast, when she brings one, is a handover
        }
    }

    @Test
    void nightfallWhileSheWalksToBedKeepsHerGoing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.tick(100); // past her greeting
            // Her bed is eleven blocks off; the player's is set once she is on her way.
            bed(g, 7, -5);
            // SLEEP is started while it is still day, so the nightfall notice below reaches her
            // while she is walking to the bed.
            g.run("/whispers debug action sleep");
            g.run("/time set night");
            // Told of the night while busy, her reply leaves her task alone.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.startsWith("[system] Rin:") && l.contains("Night fell")), 100), "no nightfall line");
            assertTrue(her.getPendingAction() != null && her.getPendingAction().verb() == ActionVerb.SLEEP, "the reply cancelled SLEEP");
            bed(g, -2, 3);
            g.run("!sleep -2 -60 3");
            assertTrue(g.tickUntil(her::isSleeping, 200), "she never went to bed");
        }
    }

    @Test
    void breakfastComesAboutEveryOtherMorning(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            beds(g);
            // Each of her breakfasts is a food the game has, so one comes after half the nights.
            int nights = 40;
            for (int i = 0; i < nights; i++) {
                // She must be idle before each night, so a handover from the morning before is
                // finished first.
                assertTrue(FieldWorkTest.fast(g, () -> her.getPendingAction() == null, 400), "busy before night " + i + ": " + her.getPendingAction());
                g.tick(40); // she sees the player up before he goes to bed again
                g.run("/time set night");
                g.run("!sleep -2 -60 3");
                assertTrue(FieldWorkTest.fast(g, her::isSleeping, 200), "she never went to bed, night " + i);
                assertTrue(FieldWorkTest.fast(g, () -> !her.isSleeping(), 200), "she slept through the morning, night " + i);
            }
            // Counts breakfast log lines over the whole run.
            long breakfasts = g.lines().stream().filter(l -> l.contains("[Sleep] breakfast: ")).count();
            // About half of 40 nights would give 20 breakfasts. The floor of 10 leaves room for
            // chance.
            assertTrue(breakfasts >= 10, breakfasts + " breakfasts in " + nights + " nights");
        }
    }

    @Test
    void wakeUpGetsHerOutOfBedAndNoFreeBedMeansNoSleep(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/time set night");
            bed(g, -2, 3);
            // The player lies in the head half of the only bed, so no free bed is left for her.
            g.run("!sleep -2 -60 2"); // the only bed is the player's: she has nowhere to lie
            g.tick(60);
            assertFalse(her.isSleeping(), "she took the player's bed");
            // The player gets up, so the next sleep comes only from the debug action.
            g.player().stopSleeping();

            bed(g, 2, 3);
            g.run("/whispers debug action sleep");
            assertTrue(g.tickUntil(her::isSleeping, 200), "she never went to bed");
            g.run("/whispers say rise and shine [ACT:wake_up]"); // her reply carries the action
            assertTrue(g.tickUntil(() -> !her.isSleeping(), 200), "wake_up left her asleep");
            // Waking her does not skip the night: a day time above 12000 (mod 24000) shows it is
            // still night.
            assertTrue(g.level().getDayTime() % 24000 > 12000, "it is still night");
        }
    }
}
