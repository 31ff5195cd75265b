/*
 * Drives a running game through the companion's flower and home orders. Each test checks blocks,
 * inventory, log lines and the chat requests sent to the daemon stub. A test starts a fresh Played
 * session in its own temporary directory and gives an order through say. It then polls with
 * tickUntil, so every check made after say relies on her reply having already been acted on. The
 * asked and leading helpers read shared state: the recorded chat requests and her pending action.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PICK_FLOWER and the flower-gift trigger; SET_HOME, LEAD_HOME, CANCEL_LEAD. */
class FlowerAndHomeTest {
    /**
     * Scans every recorded chat request for a triggerType equal to trigger. Requests with no such
     * field, or with a JSON null there, are skipped before getAsString is called.
     */
    static boolean asked(Played p, String trigger) {
        return p.koa.chatRequests().stream()
                .anyMatch(r -> r.has("triggerType") && !r.get("triggerType").isJsonNull() && trigger.equals(r.get("triggerType").getAsString()));
    }

    // Says a line with a reply tag and waits until her reply ("Doing <verb>.") has come and been acted on.
    static void say(Game g, String text, String verb) {
        String done = "[system] Rin: Doing " + verb + ".";
        // Counts earlier matches first, so an older reply to the same verb cannot satisfy the
        // wait. If "Doing pick_flower." was printed once already, before is 1 and the wait needs a
        // second one.
        long before = g.lines().stream().filter(done::equals).count();
        g.run("/whispers say " + text + " [ACT:" + verb + "]");
        assertTrue(g.tickUntil(() -> g.lines().stream().filter(done::equals).count() > before, 600), "no reply for " + verb);
    }

    /**
     * Checks for null before reading the verb, because no pending action is the normal idle state.
     */
    static boolean leading(WhispersEntity her) {
        return her.getPendingAction() != null && her.getPendingAction().verb() == ActionVerb.LEAD_HOME;
    }

    @Test
    void pickFlowerGivesTheNearestFlowerToThePlayer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Nothing near: nothing picked, nothing given.
            say(g, "a flower for me?", "pick_flower");
            // With no flower placed the order still gets a reply, but only the miss is logged and
            // nothing is given.
            assertTrue(g.lines().stream().anyMatch(l -> l.contains("[FlowerGift] no flower near")));
            assertEquals(0, FieldWorkTest.carried(g, Blocks.POPPY.asItem()));

            // Seen from her start near (0, 2), the poppy is 9 + 16 = 25 squared blocks away and
            // the dandelion 36 + 9 = 45. So only the poppy should be picked.
            g.run("/setblock 3 -60 -2 minecraft:poppy");
            g.run("/setblock 6 -60 5 minecraft:dandelion");
            say(g, "and now?", "pick_flower");
            assertTrue(g.lines().contains("[system] Rin gave you Poppy"), "no gift line");
            assertTrue(g.level().getBlockState(new BlockPos(3, -60, -2)).isAir(), "the poppy still grows");
            assertTrue(g.level().getBlockState(new BlockPos(6, -60, 5)).is(Blocks.DANDELION), "the farther flower was picked");
            // The picked item has to travel to the player, so the count is polled for up to 20
            // ticks instead of being read at once.
            assertTrue(g.tickUntil(() -> FieldWorkTest.carried(g, Blocks.POPPY.asItem()) == 1, 20), "the poppy did not reach the player");
            // A picked flower that was ordered must not also count as the spontaneous flower_gift
            // trigger.
            assertFalse(asked(p, "flower_gift"));
        }
    }

    @Test
    void flowerGiftTriggerPicksAFlowerNearThePlayerAndTellsTheDaemon(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/setblock 3 -60 -3 minecraft:poppy");
            // No order is given here: a flower placed near the player is enough for the trigger to
            // fire by itself, within 1200 ticks.
            assertTrue(g.tickUntil(() -> asked(p, "flower_gift"), 1200), "the trigger never fired");
            // Picked before the request went out.
            assertTrue(g.level().getBlockState(new BlockPos(3, -60, -3)).isAir());
            assertTrue(g.lines().contains("[system] Rin gave you Poppy"));
            assertTrue(g.tickUntil(() -> FieldWorkTest.carried(g, Blocks.POPPY.asItem()) == 1, 20));
        }
    }

    @Test
    void leadHomeWalksThePlayerHomeThroughAFightAndReportsArrival(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            say(g, "remember this spot", "set_home");
            // set_home stores her current block, (0, -60, 2), as the home for this dimension.
            BlockPos home = CompanionData.of(her).getHome();
            assertEquals(new BlockPos(0, -60, 2), home);

            // Moves the player 30 blocks east, so the lead has ground to cover and a zombie can be
            // placed on the way.
            g.run("/tp Dev 30 -60 0");
            say(g, "take me home", "lead_home");
            assertTrue(leading(her));
            g.run("!walk 26 0");
            // The player has walked to x 26, so her x below 29 shows she moved off toward home
            // instead of waiting at the start.
            assertTrue(her.getX() < 29, "she did not set off: " + her.position());

            // A zombie on the way: she fights it, then resumes the lead on her own.
            g.run("/summon minecraft:zombie 20 -60 0");
            assertTrue(g.tickUntil(() -> g.lines().contains("[main] INFO com.zallabex.ZallaBex - [Lead] interrupted by combat"), 200));
            assertTrue(g.tickUntil(() -> g.level().getEntitiesOfClass(Zombie.class, her.getBoundingBox().inflate(30)).isEmpty(), 400), "the zombie survived");
            // She must take the lead back by herself: the verb is LEAD_HOME again and the resume
            // trigger has been sent.
            assertTrue(g.tickUntil(() -> leading(her) && asked(p, "lead_resumed_after_combat"), 200), "the lead did not resume");

            g.run("!walk 0 0");
            assertTrue(g.tickUntil(() -> asked(p, "lead_arrived_home"), 200), "no arrival reported");
            assertTrue(her.blockPosition().closerThan(home, 3.0), "she is not home: " + her.position());
            // Arriving clears the pending action, so the lead does not start again.
            assertNull(her.getPendingAction());
        }
    }

    @Test
    void leadHomeWithNoHomeGoesNowhereAndCancelLeadEndsAWalk(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            say(g, "take me home", "lead_home");
            g.tick(40);
            // Refused once: the order is dropped, not retried every tick.
            assertEquals(1, g.lines().stream().filter("[main] INFO com.zallabex.ZallaBex - [Lead] no home to lead to in this dimension"::equals).count());
            assertNull(her.getPendingAction());
            // Staying within 1 squared block of her start, (0.5, -60, 2.5), shows the refused lead
            // moved her nowhere.
            assertTrue(her.distanceToSqr(0.5, -60, 2.5) < 1, "she walked off: " + her.position());

            g.run("/whispers debug clear");
            say(g, "remember this spot", "set_home");
            g.run("/tp Dev 30 -60 0");
            say(g, "take me home", "lead_home");
            assertTrue(leading(her));
            say(g, "never mind", "cancel_lead");
            assertNull(her.getPendingAction(), "the lead went on");
            g.tick(60);
            // Over 60 ticks she stays east of x 15, well short of the 30-block walk home, so
            // cancel_lead stopped her walking too.
            assertTrue(her.getX() > 15, "she kept walking home: " + her.position());
            assertFalse(asked(p, "lead_arrived_home"));
        }
    }

    @Test
    void leadHomeBehindAWallReportsTheBlockedPath(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            say(g, "remember this spot", "set_home");
            // A cobblestone wall at x 15, three blocks high from z -20 to 20, cuts the straight
            // line between x 30 and home at x 0.
            g.run("/fill 15 -60 -20 15 -58 20 minecraft:cobblestone");
            g.run("/tp Dev 30 -60 0");
            say(g, "take me home", "lead_home");
            assertTrue(g.tickUntil(() -> asked(p, "lead_path_blocked"), 200), "no blocked-path report");
            // Still east of x 15 means she did not pass the wall, and the blocked-path trigger was
            // sent instead of an arrival.
            assertTrue(her.getX() > 15, "she went through the wall: " + her.position());
            assertFalse(asked(p, "lead_arrived_home"));
        }
    }
}
