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

/** D2: at night she sleeps in the free bed beside the player's, wakes with the morning; WAKE_UP gets her up. */
class SleepTest {
    private static void beds(Game g) {
        g.run("/setblock 2 -60 3 minecraft:red_bed[part=foot,facing=north]");
        g.run("/setblock 2 -60 2 minecraft:red_bed[part=head,facing=north]");
        g.run("/setblock -2 -60 3 minecraft:red_bed[part=foot,facing=north]");
        g.run("/setblock -2 -60 2 minecraft:red_bed[part=head,facing=north]");
    }

    @Test
    void sleepsInTheFreeBedAndWakesAtMorning(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            beds(g);
            assertTrue(g.run("!sleep -2 -60 3").stream().anyMatch(l -> l.contains("only at night")), "slept by day");
            assertFalse(g.player().isSleeping());

            g.run("/time set night");
            g.run("!sleep -2 -60 3"); // going to bed starts her SLEEP by itself
            assertTrue(g.tickUntil(her::isSleeping, 200), "she never went to bed");
            assertEquals(new BlockPos(2, -60, 2), her.getSleepingPos().orElseThrow(), "not the free bed");

            assertTrue(g.tickUntil(() -> !her.isSleeping(), 200), "she slept through the morning");
            assertTrue(g.level().getDayTime() % 24000 < 1000, "night was not skipped: " + g.level().getDayTime());
            assertFalse(g.level().getBlockState(new BlockPos(2, -60, 2)).getValue(net.minecraft.world.level.block.BedBlock.OCCUPIED));
            assertTrue(her.getPendingAction() == null || her.getPendingAction().verb() == ActionVerb.HANDOVER,
                    "after waking: " + her.getPendingAction()); // breakfast, when she brings one, is a handover
        }
    }

    @Test
    void wakeUpGetsHerOutOfBedAndNoFreeBedMeansNoSleep(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/time set night");
            g.run("/setblock -2 -60 3 minecraft:red_bed[part=foot,facing=north]");
            g.run("/setblock -2 -60 2 minecraft:red_bed[part=head,facing=north]");
            g.run("!sleep -2 -60 2"); // the only bed is the player's: she has nowhere to lie
            g.tick(60);
            assertFalse(her.isSleeping(), "she took the player's bed");
            g.player().stopSleeping();

            g.run("/setblock 2 -60 3 minecraft:red_bed[part=foot,facing=north]");
            g.run("/setblock 2 -60 2 minecraft:red_bed[part=head,facing=north]");
            g.run("/whispers debug action sleep");
            assertTrue(g.tickUntil(her::isSleeping, 200), "she never went to bed");
            g.run("/whispers say rise and shine [ACT:wake_up]"); // her reply carries the action
            assertTrue(g.tickUntil(() -> !her.isSleeping(), 200), "wake_up left her asleep");
            assertTrue(g.level().getDayTime() % 24000 > 12000, "it is still night");
        }
    }
}
