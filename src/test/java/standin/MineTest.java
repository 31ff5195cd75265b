package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MINE: blocks of a kind around her are mined into her bag and reported; nothing to mine is reported too. */
class MineTest {
    @Test
    void minesTheTreeNearHerIntoHerBag(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.tree(g, 4, 4);
            g.run("/whispers say chop that tree [ACT:mine:log:3]");
            assertTrue(g.tickUntil(() -> Errands.event(p, "mine_resolved") != null, 600), "no mine_resolved");

            JsonObject ev = Errands.event(p, "mine_resolved");
            assertEquals("log", Errands.str(ev, "blockCategory"));
            // She takes a trunk from the bottom up, to its top: all four logs.
            assertEquals(4, ev.get("blocksMined").getAsInt());
            assertEquals(4, Errands.bag(g, Blocks.OAK_LOG.asItem()));
            assertTrue(g.level().getBlockState(new BlockPos(4, -60, 4)).isAir());
            assertTrue(g.level().getBlockState(new BlockPos(4, -57, 4)).isAir());
        }
    }

    @Test
    void oresGiveTheirDropAndACountOfZeroMinesOne(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/setblock 3 -61 3 minecraft:iron_ore");
            g.run("/setblock 3 -61 -3 minecraft:iron_ore");
            g.run("/whispers debug action mine iron:0");
            assertTrue(g.tickUntil(() -> Errands.event(p, "mine_resolved") != null, 600), "no mine_resolved");

            assertEquals(1, Errands.event(p, "mine_resolved").get("blocksMined").getAsInt());
            assertEquals(1, Errands.bag(g, Items.RAW_IRON));
            assertEquals(0, Errands.bag(g, Blocks.IRON_ORE.asItem()));
            boolean first = g.level().getBlockState(new BlockPos(3, -61, 3)).is(Blocks.IRON_ORE);
            boolean second = g.level().getBlockState(new BlockPos(3, -61, -3)).is(Blocks.IRON_ORE);
            assertTrue(first != second, "exactly one ore is left");
        }
    }

    // The check: a namespaced target ("minecraft:oak_log") finds the logs, for MINE and for GATHER.
    @Test
    void namespacedTargetsFindTheLogs(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.tree(g, 4, 4);
            g.run("/whispers debug action mine minecraft:oak_log:2");
            assertTrue(g.tickUntil(() -> Errands.event(p, "mine_resolved") != null, 600), "no mine_resolved");
            assertEquals(2, Errands.bag(g, Blocks.OAK_LOG.asItem()));
            assertFalse(Errands.triggered(p, "mine_failed_unreachable"));

            Errands.tree(g, -4, 4);
            Errands.say(g, "now gather", "gather:minecraft:oak_log:3");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "commission_complete"), 600), "gather did not complete");
            assertTrue(Errands.bag(g, Blocks.OAK_LOG.asItem()) >= 5);
            assertNotNull(g.companion(), "she gathered here, not on an expedition");
        }
    }

    @Test
    void nothingToMineIsReported(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers debug action mine iron:2");
            assertTrue(g.tickUntil(() -> Errands.triggered(p, "mine_failed_unreachable"), 600), "no mine_failed_unreachable");
            assertNull(Errands.event(p, "mine_resolved"));
            assertNull(g.companion().getPendingAction());
        }
    }
}
