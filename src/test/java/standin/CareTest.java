/*
 * Exercises the companion's care behaviour: healing a hurt player, feeding a hungry one, copying a
 * long log-breaking streak, and reacting to the player's death. Each test starts a fresh session
 * in a JUnit temporary directory. It drives the session with commands through Game.run, advances
 * time with tick or tickUntil, and then checks the companion's pending action, world entities, log
 * lines, and the event and chat records gathered on p.koa. The three static helpers turn those
 * records into yes/no answers. Try-with-resources closes every session, so no state leaks between
 * tests.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HEAL and the heal reflex, hunger reflex, behaviour mirror, player death. */
class CareTest {
    /**
     * CombatTest.str gives null for a missing field, and kind.equals(null) is false, so records
     * without a kind never match.
     */
    static boolean event(Played p, String kind) {
        return p.koa.eventLogs().stream().anyMatch(e -> kind.equals(CombatTest.str(e, "kind")));
    }

    /**
     * The same search as event, but over chat requests and their triggerType field.
     */
    static boolean chat(Played p, String trigger) {
        return p.koa.chatRequests().stream().anyMatch(c -> trigger.equals(CombatTest.str(c, "triggerType")));
    }

    /**
     * A null pending action means nothing is queued, and it yields false instead of throwing.
     */
    static boolean pending(WhispersEntity her, ActionVerb verb) {
        return her.getPendingAction() != null && her.getPendingAction().verb() == verb;
    }

    @Test
    void healReflexThrowsAPotionAndThePlayerGainsHp(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The hit takes the player from 20 to 5 HP. That is the state the heal reflex must
            // answer.
            List<String> said = g.run("!hurt 15");
            assertTrue(said.contains("[hurt] Dev: 20.0 -> 5.0 HP"), said.toString());
            // A ThrownPotion entity within 10 blocks of the player shows a potion was really
            // thrown, and it must appear within 100 ticks.
            assertTrue(g.tickUntil(() -> !g.level().getEntitiesOfClass(ThrownPotion.class,
                    g.player().getBoundingBox().inflate(10)).isEmpty(), 100), "no potion thrown");
            assertTrue(g.tickUntil(() -> event(p, "health_potion_thrown"), 100), p.koa.eventLogs().toString());
            // From 5 HP, a result of at least 13 means the potion restored at least 8 HP.
            assertTrue(g.player().getHealth() >= 13.0F, "HP " + g.player().getHealth());
        }
    }

    @Test
    void aLethalHitIsInterceptedWhileSheIsNear(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // A 30-point hit would kill a 20 HP player. The expected reply shows health unchanged
            // and "(no effect)", with a HEAL queued in its place.
            List<String> said = g.run("!hurt 30");
            assertTrue(said.contains("[hurt] Dev: 20.0 -> 20.0 HP (no effect)"), said.toString());
            assertTrue(g.player().isAlive());
            assertTrue(pending(g.companion(), ActionVerb.HEAL));
        }
    }

    @Test
    void aSmallHitAtFullHealthOrACreativePlayerAsksNoHeal(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // This 2-point hit lands normally (20 -> 18), yet the checks at the end show it asked
            // for no heal.
            assertTrue(g.run("!hurt 2").contains("[hurt] Dev: 20.0 -> 18.0 HP"));
            g.run("/gamemode creative");
            assertTrue(g.run("!hurt 15").contains("[hurt] Dev: 18.0 -> 18.0 HP (no effect)"));
            // The condition is never true, so tickUntil just runs the full 40 ticks. This gives a
            // wrong heal time to appear, and the false result is ignored.
            g.tickUntil(() -> false, 40);
            assertFalse(pending(g.companion(), ActionVerb.HEAL));
            assertFalse(event(p, "health_potion_thrown"));
        }
    }

    @Test
    void hungerReflexTossesHerMostNourishingFood(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Both foods sit in her bag, so the event naming bread rather than rotten flesh shows
            // which one she chose.
            CombatTest.dropAtHer(g, "minecraft:rotten_flesh", 2);
            CombatTest.dropAtHer(g, "minecraft:bread", 2);
            assertTrue(g.tickUntil(() -> CombatTest.inBag(g, Items.BREAD) && CombatTest.inBag(g, Items.ROTTEN_FLESH), 200));
            assertTrue(g.run("!food 6").contains("[food] 6"));
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream().anyMatch(e -> "food_tossed".equals(CombatTest.str(e, "kind"))
                    && "minecraft:bread".equals(CombatTest.str(e, "itemId"))), 100), p.koa.eventLogs().toString());
            // Logging the toss is not enough: the bread must reach the player's inventory within
            // 60 more ticks.
            assertTrue(g.tickUntil(() -> g.player().getInventory().items.stream().anyMatch(s -> s.is(Items.BREAD)), 60),
                    "the bread never reached the player");
        }
    }

    @Test
    void notHungryEnoughOrCreativeGetsNoFood(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            CombatTest.dropAtHer(g, "minecraft:bread", 2);
            assertTrue(g.tickUntil(() -> CombatTest.inBag(g, Items.BREAD), 200));
            // The previous test tossed food at 6. Staying quiet at 7 places the trigger between
            // the two values.
            g.run("!food 7");
            g.tick(60);
            g.run("/gamemode creative");
            // Level 2 is below the 6 that triggered a toss in survival, so only creative mode
            // keeps this one quiet.
            g.run("!food 2");
            g.tickUntil(() -> false, 60);
            assertFalse(event(p, "food_tossed"), p.koa.eventLogs().toString());
        }
    }

    // Breaks one log every second along a 3-high wall of 7 columns at x=3 (21 logs, 20 s of breaking).
    static void chopWall(Game g, int pauseAfter, int pauseTicks) {
        // The fill covers x=3, y -60..-58, z -3..3, giving 1×3×7 = 21 logs, exactly the cells the
        // loops break.
        g.run("/fill 3 -60 -3 3 -58 3 minecraft:oak_log");
        int n = 0;
        for (int y = -60; y <= -58; y++) {
            for (int z = -3; z <= 3; z++) {
                g.run("!break 3 " + y + " " + z);
                // ++n counts breaks 1 to 21. Only break number pauseAfter is followed by
                // pauseTicks rather than 20, and -1 never matches. For example, (10, 60) waits 3 s
                // after the tenth log.
                g.tick(++n == pauseAfter ? pauseTicks : 20);
            }
        }
    }

    @Test
    void breakingLogsFor20SecondsSendsHerMiningTrees(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // With no pause, there are 21 breaks 20 ticks apart, which is 400 ticks or 20 s of
            // breaking.
            chopWall(g, -1, 0);
            assertTrue(g.lines().stream().anyMatch(l -> l.contains("[BehaviorMirror] fire kind=mine category=tree player=Dev")),
                    "the mirror never fired");
            // The exact line pins verb MINE, param tree and a 12000-tick expiry.
            assertTrue(g.lines().contains("[main] INFO com.zallabex.ZallaBex - [Whispers] pendingAction set: verb=MINE param=tree expiresIn=12000t"));
        }
    }

    @Test
    void aPauseLongerThanTwoSecondsBreaksTheStreak(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Before the gap, 10 breaks span 180 ticks; after it, 11 breaks span 200. Neither run
            // reaches 20 s, so the mirror must not fire.
            chopWall(g, 10, 60);
            assertFalse(g.lines().stream().anyMatch(l -> l.contains("[BehaviorMirror] fire")), "fired across a 3 s pause");
        }
    }

    @Test
    void playerDeathIsLoggedAndToldToHer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/kill Dev");
            assertTrue(g.player().isDeadOrDying());
            // The death must reach both the event log and a chat request with the trigger
            // player_died.
            assertTrue(g.tickUntil(() -> event(p, "player_died") && chat(p, "player_died"), 100),
                    p.koa.eventLogs() + " " + p.koa.chatRequests());
        }
    }

    @Test
    void aCreativeDeathIsOnlyLogged(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/gamemode creative");
            g.run("/kill Dev");
            assertTrue(g.tickUntil(() -> event(p, "player_died"), 100), p.koa.eventLogs().toString());
            // These 40 extra ticks give a late chat request time to show up before the test
            // asserts there was none.
            g.tickUntil(() -> false, 40);
            assertFalse(chat(p, "player_died"), p.koa.chatRequests().toString());
        }
    }
}
