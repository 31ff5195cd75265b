/*
 * Checks the companion's craft job from start to finish. A helper fills her bag by building a tree
 * with Errands and sending her to mine it. Each test then asks for a craft through a spoken reply
 * that carries a craft action, waits for the craft_done event that the daemon stub records, and
 * compares her bag, the player's inventory and where she stood. The last test starts with an empty
 * bag to force the path where she gathers first: she leaves, and she finishes only after she is
 * called back.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CRAFT: from what is in her bag (at a crafting table for 3x3) the result goes to the player; short of materials she gathers first. */
class CraftTest {
    // A tree mined into her bag: four oak logs.
    private static void logsInHerBag(Played p) {
        // The trunk stands at x 4, z 4, four logs tall, and the debug action mine log:1 sends her
        // to it.
        Errands.tree(p.game, 4, 4);
        p.game.run("/whispers debug action mine log:1");
        assertTrue(p.game.tickUntil(() -> Errands.event(p, "mine_resolved") != null, 600), "no logs mined");
    }

    @Test
    void craftsAPickaxeAtTheTable(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            logsInHerBag(p);
            BlockPos table = new BlockPos(-6, -60, -2);
            g.run("/setblock -6 -60 -2 minecraft:crafting_table");
            // Errands.shown ignores every line before this index, so messages from the mining step
            // cannot satisfy the gift check.
            int from = g.lines().size();
            Errands.say(g, "make me a pickaxe", "craft:wooden_pickaxe");
            assertTrue(g.tickUntil(() -> Errands.event(p, "craft_done") != null, 400), "no craft_done");

            assertTrue(Errands.shown(g, from, "[system] Rin gave you Wooden Pickaxe x1"));
            assertEquals(1, Errands.carried(g, Items.WOODEN_PICKAXE));
            JsonObject ev = Errands.event(p, "craft_done");
            assertEquals("minecraft:wooden_pickaxe", Errands.str(ev, "itemId"));
            // 3 planks and 2 sticks (from one more plank) take two logs; the rest of each batch stays in her bag.
            assertEquals(2, Errands.bag(g, Blocks.OAK_LOG.asItem()));
            assertEquals(3, Errands.bag(g, Blocks.OAK_PLANKS.asItem()));
            assertEquals(2, Errands.bag(g, Items.STICK));
            // 3.5 * 3.5 = 12.25 is the squared reach, and distToCenterSqr measures to the block's
            // centre, so she must have stood within 3.5 blocks of the table.
            assertTrue(table.distToCenterSqr(g.companion().position()) <= 3.5 * 3.5, "she did not work at the table");
        }
    }

    @Test
    void unknownItemMakesNothingAndACountOfZeroMakesOneBatch(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            logsInHerBag(p);
            int from = g.lines().size();
            Errands.say(g, "craft this", "craft:foo_bar_baz");
            // An unknown item is refused before any job is set, which is why neither a craft_done
            // event nor a pending action follows.
            assertTrue(g.tickUntil(() -> Errands.shown(g, from, "[Craft] not started: unknown item 'foo_bar_baz'"), 100));
            assertNull(Errands.event(p, "craft_done"));
            assertNull(g.companion().getPendingAction());

            // A count of 0 still makes one batch. One log becomes four planks, and two of those
            // become four sticks, so the player gets 4 sticks and her logs drop from 4 to 3.
            Errands.say(g, "some sticks", "craft:stick:0");
            assertTrue(g.tickUntil(() -> Errands.event(p, "craft_done") != null, 200), "no craft_done");
            assertEquals(4, Errands.carried(g, Items.STICK));
            assertEquals(3, Errands.bag(g, Blocks.OAK_LOG.asItem()));
        }
    }

    @Test
    void shortOfMaterialsSheGathersThemFirst(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            int from = g.lines().size();
            Errands.say(g, "bake bread", "craft:bread");
            assertTrue(Errands.shown(g, from, "[system] Rin needs Wheat to craft Bread — heading out to gather."));
            // companion() returns null once she has left the world to gather.
            assertTrue(g.tickUntil(() -> g.companion() == null, 100), "she did not leave");

            // Calling her back with task return lets her finish the bread with the wheat she
            // brought, and no wheat is left in her bag afterwards.
            g.run("/whispers task return");
            assertTrue(g.tickUntil(() -> Errands.event(p, "craft_done") != null, 400), "no craft_done after her return");
            assertEquals(1, Errands.carried(g, Items.BREAD));
            assertEquals(0, Errands.bag(g, Items.WHEAT));
        }
    }
}
