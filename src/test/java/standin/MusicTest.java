package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Her music on the immersive_melodies stand-in, driven from the console with the daemon up. */
class MusicTest {
    /**
     * The mod id passed through --mods; without it the music commands report the mod as missing.
     */
    private static final String MODS = "immersive_melodies";

    /**
     * True only while she exists and her main hand holds the named instrument from the
     * immersive_melodies namespace.
     */
    private static boolean holds(Game g, String instrument) {
        WhispersEntity her = g.companion();
        return her != null && BuiltInRegistries.ITEM.getKey(her.getMainHandItem().getItem()).toString()
                .equals("immersive_melodies:" + instrument);
    }

    private static boolean printed(Game g, String text) {
        return g.lines().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Counts console lines containing the text; used to count notes heard from one instrument.
     */
    private static long count(Game g, String text) {
        return g.lines().stream().filter(l -> l.contains(text)).count();
    }

    /**
     * Returns the first event log of that kind, or empty if none has arrived yet.
     */
    private static Optional<JsonObject> logged(KoaDaemon koa, String kind) {
        return koa.eventLogs().stream().filter(e -> kind.equals(e.get("kind").getAsString())).findFirst();
    }

    /**
     * Returns the first chat request with that triggerType; requests without the field are
     * skipped.
     */
    private static Optional<JsonObject> asked(KoaDaemon koa, String trigger) {
        return koa.chatRequests().stream()
                .filter(r -> r.has("triggerType") && trigger.equals(r.get("triggerType").getAsString())).findFirst();
    }

    // The test tune plays note by note on a borrowed lute; music stop and STOP_MUSIC end it.
    @Test
    void testTuneAndStop(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", MODS)) {
            Game g = p.game;
            // Stopping while nothing plays is reported, not treated as an error.
            assertTrue(g.run("/whispers music stop").contains("[system] [music] She is not playing."));
            // Her bag is empty, so the test borrows a lute; 28s is the length the message gives
            // for the test tune.
            assertTrue(g.run("/whispers music test").contains(
                    "[system] [music] No instrument in her bag, she borrows a lute for the test (28s)."));
            assertTrue(g.tickUntil(() -> holds(g, "lute"), 100), "no lute in her hand");
            // Notes are told apart by her entity id and the instrument name in the [sound] line.
            String her = "[sound] companion #" + g.companion().getId() + "'s lute: ";
            g.tick(60);
            long notes = count(g, her);
            // After 60 ticks, at least three notes must have been heard.
            assertTrue(notes >= 3, "notes heard: " + notes);
            assertTrue(g.run("/whispers music stop").contains("[system] [music] Stopped."));
            g.tick(5);
            // Stopping also takes the lute out of her hand.
            assertFalse(holds(g, "lute"));
            g.tick(40);
            // Forty more ticks without a new note show that playback really ended.
            assertEquals(notes, count(g, her), "she played on after the stop");

            g.run("/whispers music test");
            assertTrue(g.tickUntil(() -> holds(g, "lute"), 100));
            // The STOP_MUSIC action in a chat line stops her the same way the command does.
            g.run("/whispers say that's enough [ACT:stop_music]");
            assertTrue(g.tickUntil(() -> !holds(g, "lute"), 200), "STOP_MUSIC did not stop her");
        }
    }

    // Without the mod the music commands name it.
    @Test
    void withoutTheMod(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            // With no --mods, the command names the missing mod.
            assertTrue(p.game.run("/whispers music test").contains(
                    "[system] [music] Immersive Melodies is not installed, or this version is not supported."));
        }
    }

    // A composed song plays and is logged, latest replays it, a new world registers it on Hello;
    // a song the daemon lacks and an instrument the mod lacks are let go.
    @Test
    void composeReplayAndSync(@TempDir Path dir) throws Exception {
        KoaDaemon koa = KoaDaemon.start("--port", "3000", "--name", "Rin");
        try {
            // Each game gets its own directory, a and b, so the second one starts as a new world.
            Game g = Game.start("--dir", dir.resolve("a").toString(), "--mods", MODS);
            try {
                // Up to 400 ticks for the Hello exchange to bring her.
                assertTrue(g.tickUntil(() -> g.companion() != null, 400));
                g.run("/whispers say the old one [ACT:play_music:song:nope]");
                // A song id the daemon lacks comes back as HTTP 404 and is dropped.
                assertTrue(g.tickUntil(() -> printed(g, "[Music] could not fetch song nope: HTTP 404"), 200));
                g.run("/whispers say on the kazoo [ACT:play_music:new:kazoo:hum]");
                // An instrument she does not have drops the request, and no music request stays
                // pending.
                assertTrue(g.tickUntil(() -> printed(g, "no instrument in her bag for \"Hum\", dropping the request"), 200));
                assertFalse(g.companion().hasMusicRequest());
                g.run("/whispers say play me one [ACT:play_music:new:piano:river song]");
                assertTrue(g.tickUntil(() -> holds(g, "piano"), 200), "she did not take up the piano");
                // The composed title is capitalized, and her line names the instrument it was
                // written for.
                assertTrue(printed(g, "[system] Rin: \"River Song\" Written for the piano"));
                g.tick(120);
                // The music_played log only arrives after the song ends, hence the 120 ticks
                // played first.
                assertTrue(g.tickUntil(() -> logged(koa, "music_played").isPresent(), 100));
                JsonObject played = logged(koa, "music_played").get();
                assertEquals("s2-river-song", played.get("songId").getAsString());
                assertTrue(played.get("finished").getAsBoolean());

                g.run("/whispers music latest");
                // latest replays the most recent song.
                assertTrue(g.tickUntil(() -> printed(g, "[system] [music] Playing \"River Song\" (3s)."), 100));
                g.run("/whispers music stop");

            } finally {
                g.stop();
            }
            Game fresh = Game.start("--dir", dir.resolve("b").toString(), "--mods", MODS);
            try {
                // The fresh world has no songs registered yet, so Hello reports how many the
                // daemon has and how many need registering.
                assertTrue(fresh.tickUntil(() -> printed(fresh, "[Music] songs for Dev: 2 on the server, 2 to register, 0 removed"), 400));
                // The song composed in the first world plays here by its id.
                fresh.run("/whispers say again [ACT:play_music:song:s2-river-song]");
                assertTrue(fresh.tickUntil(() -> holds(fresh, "piano"), 200));
            } finally {
                fresh.stop();
            }
        } finally {
            koa.stop();
        }
    }

    // She notices the player's tune, and plays along in the part the player leaves free.
    @Test
    void ensemble(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", MODS)) {
            Game g = p.game;
            // Playing and stopping the test tune first gives the player a tune to play back.
            g.run("/whispers music test");
            g.run("/whispers music stop");
            g.run("!hold immersive_melodies:lute");
            // The player plays the test tune on the lute, which is held through !hold.
            assertTrue(g.run("!melody KOA Test Tune").contains("[melody] playing zallabex:koa_test_tune"));
            g.tick(80);
            assertTrue(g.tickUntil(() -> asked(p.koa, "player_playing_music").isPresent(), 100));
            // The request text describes what she saw the player start.
            assertEquals("She took out her lute and started playing \"KOA Test Tune\".",
                    asked(p.koa, "player_playing_music").get().get("userContent").getAsString());
            g.run("!melody stop");
            g.tick(20);

            // Asked before the player starts: she waits, then joins on her own instrument.
            assertTrue(g.run("/whispers music along").contains("[system] [music] Start playing within a minute and she joins in."));
            g.run("!melody KOA Test Tune");
            // She joins on the piano, since the lute's part is taken by the player.
            assertTrue(g.tickUntil(() -> holds(g, "piano"), 100), "she did not join in");
            String her = "[sound] companion #" + g.companion().getId() + "'s piano: ";
            g.tick(40);
            assertTrue(count(g, her) >= 3);
            g.run("!melody stop");
            // When the player stops, she stops too, within 100 ticks.
            assertTrue(g.tickUntil(() -> !holds(g, "piano"), 100), "she played on alone");
            assertTrue(g.tickUntil(() -> logged(p.koa, "music_ensemble").isPresent(), 100));
            assertEquals("lute", logged(p.koa, "music_ensemble").get().get("herInstrument").getAsString());
        }
    }

    // A phrase played near her is answered and played back; three stray notes are not a phrase.
    @Test
    void improv(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", MODS)) {
            Game g = p.game;
            // The command sends a fixed seven-note phrase, which her answer below counts.
            assertTrue(g.run("/whispers music answer").contains("[system] [music] Sent a short phrase (C D E G, E D C) for her to answer."));
            // Her answer turns the phrase upside down around C4.
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin: Your 7 notes, turned upside down around C4."), 200));
            assertTrue(g.tickUntil(() -> logged(p.koa, "music_answered").isPresent(), 300));

            g.run("!hold immersive_melodies:lute");
            // Three MIDI notes, 60, 62 and 64, which are too few for a phrase.
            g.run("!notes 60 62 64");
            // A condition that is never true makes tickUntil run the full 70 ticks, so a phrase
            // would have been sent by now if three notes counted.
            g.tickUntil(() -> false, 70);
            assertFalse(printed(g, "sent a phrase of 3 notes"));
            // Five notes do make a phrase, and she answers it.
            g.run("!notes 60 62 64 67 64");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin: Your 5 notes, turned upside down around C4."), 200));
            assertTrue(g.tickUntil(() -> holds(g, "lute"), 100));
            // The answered event names the lute she plays it back on.
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream().anyMatch(e -> e.has("herInstrument")
                    && e.get("herInstrument").getAsString().equals("lute")), 300));
        }
    }

    // The music moment describes the scene (in the rain here) and brings a song of her choosing.
    @Test
    void musicMoment(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", MODS)) {
            Game g = p.game;
            // Rain gives the scene a line in the moment's description.
            g.run("/weather rain");
            assertTrue(g.run("/whispers music moment").contains(
                    "[system] [music] Sent a music moment: It is raining. Neither of you is busy, and things have gone quiet."));
            assertTrue(g.tickUntil(() -> asked(p.koa, "music_moment").isPresent(), 100));
            // The request hints at play_music as the action.
            assertEquals("play_music", asked(p.koa, "music_moment").get().get("actionHint").getAsString());
            // A song of her own choice has to come of it, within 200 ticks.
            assertTrue(g.tickUntil(() -> g.companion().hasMusicRequest(), 200), "no song came of it");
        }
    }
}
