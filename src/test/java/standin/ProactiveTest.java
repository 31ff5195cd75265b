/*
 * Checks proactive lines at the request the mod sends to the daemon, not at her reply. Each
 * trigger is provoked with game commands, and until waits for a request with the matching trigger
 * type or user content. config writes the common TOML before the game starts, to switch reflexes
 * or the whole feature off. settle waits out the cooldown between her own lines before the next
 * trigger. sent and asked count the mod's own log lines so the helpers can tell when requests are
 * still in flight.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proactive lines: jukebox, nightfall, low HP, biome change, dawn, quiet moment, hostile, loot; off in the config and in quiet mode. */
class ProactiveTest {
    @Test
    void linesComeOnTheirTriggers(@TempDir Path dir) throws Exception {
        config(dir, "healReflexEnabled = false\n"); // her potion would lift the low HP before it is seen
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers chatty 5"); // 30 s between her own lines
            g.run("/setblock 2 -60 0 minecraft:jukebox");
            g.run("!hold minecraft:music_disc_cat");
            g.run("!use 2 -60 0");
            assertTrue(until(p, r -> "jukebox_playing".equals(Errands.str(r, "triggerType"))
                    && Errands.str(r, "userContent").startsWith("A jukebox nearby started playing"), 400), "no jukebox line");

            // settle runs before nightfall and before dawn so the cooldown from the previous line
            // cannot swallow the trigger.
            settle(p);
            g.run("/time set night");
            assertTrue(until(p, content("Night fell"), 200), "no nightfall line");
            g.run("!hurt 15");
            // !hurt 15 from full health leaves 5 of 20, the figure the line must carry.
            assertTrue(until(p, content("Player health critical: 5/20"), 200), "no low-HP line");

            // Three strips of biome; each /tp walks her player into the next one (35 % a crossing).
            g.run("/fillbiome -48 -64 -48 -17 0 47 minecraft:forest");
            g.run("/fillbiome 16 -64 -48 47 0 47 minecraft:desert");
            // Cycling through 30, -30 and 0 puts the player in desert, then forest, then the strip
            // between them that was left unchanged. Every teleport therefore changes biome.
            String[] spots = {"30", "-30", "0"};
            boolean crossed = false;
            // At 35 % a crossing, all 24 crossings miss with chance 0.65^24, about 3 in 100,000.
            for (int i = 0; i < 24 && !crossed; i++) {
                g.run("/tp " + spots[i % 3] + " -60 0");
                crossed = until(p, r -> Errands.str(r, "userContent") != null && Errands.str(r, "userContent").startsWith("Walked from "), 300);
            }
            assertTrue(crossed, "no biome line");

            settle(p);
            g.run("/time set day");
            assertTrue(until(p, content("Dawn broke"), 200), "no dawn line");
            // A quiet moment is a passive observation with no user content. 12000 ticks is ten
            // minutes.
            assertTrue(until(p, r -> "passive_observation".equals(Errands.str(r, "triggerType")) && !r.has("userContent"), 12000),
                    "no quiet moment");
            assertTrue(g.lines().stream().anyMatch(l -> l.startsWith("[system] Rin: ")), "her lines are shown");
        }
    }

    @Test
    void aHostileNearTheUnarmedPlayerIsAnEmergencyLine(@TempDir Path dir) throws Exception {
        config(dir, "combatReflexEnabled = false\n"); // she would go for it and silence herself
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // In sight four blocks off, up on a pillar too high to jump down from (60 % a roll, a roll each 90 s).
            g.run("/fill 4 -60 0 4 -57 0 minecraft:dirt");
            g.run("/summon minecraft:zombie 4.5 -56 0.5");
            // 18000 ticks allow ten 90-second rolls. All ten missing at 40 % each has a chance of
            // about 1 in 10,000.
            assertTrue(until(p, r -> "proactive_action_hint".equals(Errands.str(r, "triggerType"))
                    && "Hostile mob approaching the player while they are unarmed.".equals(Errands.str(r, "userContent")), 18000),
                    "no warning of the hostile");
            assertTrue(g.player().isAlive());
        }
    }

    @Test
    void lootLeftNearThePlayerIsRemarkedOn(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers chatty 5");
            // Dropped by the player, the pile is not hers to tidy; the player steps back out of its reach.
            // Items last 6000 ticks, so the pile is dropped anew (20 % a roll, a roll each 90 s).
            boolean remarked = false;
            // Each try waits at most 5000 ticks, under the 6000 an item lasts, and the pile is
            // dropped anew on the next try. That gives about 2.8 rolls a try at 20 % each.
            for (int i = 0; i < 12 && !remarked; i++) {
                g.run("/tp 0 -60 0");
                g.run("!look 5 -59 0.5");
                g.run("!hold minecraft:bread 3");
                for (int n = 0; n < 3; n++) {
                    g.run("!drop");
                }
                g.tick(20);
                // The player steps to the other side of the origin, away from where the bread was
                // thrown.
                g.run("/tp -2.5 -60 0.5");
                remarked = until(p, content("Loose items have been sitting near the player."), 5000);
            }
            assertTrue(remarked, "no line about the loot");
        }
    }

    @Test
    void offInTheConfigSheSaysNothingOfHerOwn(@TempDir Path dir) throws Exception {
        config(dir, "proactiveDialogEnabled = false\nhealReflexEnabled = false\n");
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.tick(40);
            g.run("/time set night");
            g.run("!hurt 15");
            // Any request at all within 400 ticks fails the test, since nothing of hers should be
            // sent.
            assertFalse(until(p, r -> true, 400), "a line of her own came");
            assertTrue(g.run("/whispers goal now").stream().anyMatch(l -> l.contains("proactive dialog is turned off in the config")));
        }
    }

    @Test
    void quietModeHoldsHerLinesUntilLifted(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.tick(40);
            assertTrue(g.run("/whispers quiet").contains("[system] She'll keep quiet for now."));
            g.run("/time set night");
            // The nightfall line is held back, not dropped: lifting quiet mode must let it out
            // within 200 ticks.
            assertFalse(until(p, content("Night fell"), 300), "nightfall came in quiet mode");
            assertTrue(g.run("/whispers quiet").contains("[system] She can speak freely again."));
            assertTrue(until(p, content("Night fell"), 200), "the held-back nightfall never came");
        }
    }

    static void config(Path dir, String toml) throws Exception {
        // Must be called before Played.start so the game finds the file when it starts.
        // writeString replaces any earlier contents.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zallabex-common.toml"), toml);
    }

    static Predicate<JsonObject> content(String text) {
        return r -> text.equals(Errands.str(r, "userContent"));
    }

    /** Ticks at full speed until the daemon has a chat request matching; a request sent is let arrive (and be answered) first. */
    static boolean until(Played p, Predicate<JsonObject> wanted, int maxTicks) {
        // Only requests after this index count, so an earlier match in the same test cannot
        // satisfy a later wait.
        int from = p.koa.chatRequests().size();
        for (int t = 0; t < maxTicks; t += 10) {
            p.game.tick(10);
            // Up to 40 extra ticks are spent until the daemon has received as many requests as the
            // mod has logged sending. These ticks are not counted against maxTicks.
            p.game.tickUntil(() -> p.koa.chatRequests().size() >= sent(p.game), 40);
            if (p.koa.chatRequests().stream().skip(from).anyMatch(wanted)) {
                p.game.tickUntil(() -> false, 10); // her reply lands
                return true;
            }
        }
        return false;
    }

    // Chat requests the mod has sent so far (its log line as each goes out).
    static long sent(Game g) {
        // The count relies on the mod writing one such log line per request.
        return g.lines().stream().filter(l -> l.contains("] -> POST /api/chat ")).count();
    }

    /** Ticks until no line of hers has been asked for in 700 ticks: the cooldown (30 s at chatty 5) is over, no reply is pending. */
    static void settle(Played p) {
        // Up to twenty rounds of about 710 ticks each, roughly twelve minutes, before giving up.
        for (int i = 0; i < 20; i++) {
            // 700 ticks is 35 seconds, longer than the 30-second cooldown. If no new line is asked
            // for in that span, she is idle.
            long n = asked(p.game);
            p.game.tick(700);
            // The condition never holds, so this only ticks out its 10-tick budget, giving a
            // just-sent request time to show up.
            p.game.tickUntil(() -> false, 10);
            if (asked(p.game) == n) {
                return;
            }
        }
        throw new AssertionError("she never fell quiet");
    }

    // Her lines asked for so far, as the mod logs them when it sends the request.
    static long asked(Game g) {
        // Any of the three tags counts, covering proactive, own-time and chitchat requests.
        return g.lines().stream().filter(l -> l.contains("[Proactive] ") || l.contains("[OwnTime] ") || l.contains("[Chitchat")).count();
    }
}
