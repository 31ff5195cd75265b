/*
 * Checks voice in both directions. For speech output, her reply's audio is fetched and played
 * through OpenAL. "!sound" reports how many samples were played, how many were above silence, and
 * their peak, which shows the configured volume was applied. A non-WAV audio format must be
 * dropped with a logged failure while her text still shows. For speech input, the STT key starts
 * the daemon listening, interim and final text are shown, and the final text is sent as a chat
 * request. Other tests cover a listening timeout with no speech and the key pressed with no daemon
 * running.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TTS through OpenAL (its wave backend as the sound card); STT through the key and the daemon. */
class VoiceTest {
    /**
     * Captures, in order, the sample count, the samples above silence and the peak from a
     * "[sound]" line.
     */
    private static final Pattern SOUND = Pattern.compile("\\[sound] .*: (\\d+) samples, (\\d+) above silence, peak (\\d+)");

    @Test
    void herReplyIsPlayedAtTheConfiguredVolume(@TempDir Path dir) throws Exception {
        // Writes the volume setting into the config before the game starts, so it is in effect
        // from the first line she speaks.
        ProactiveTest.config(dir, "ttsVolume = 0.5\n");
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.tickUntil(() -> false, 60); // a line of hers still playing is let finish
            // Reading the sound report resets it, so the next reading counts only this reply's
            // audio.
            g.run("!sound");
            g.run("/whispers say hello there");
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.startsWith("[koa] GET /api/audio/")), 200), "no audio fetched");
            g.tickUntil(() -> false, 60); // about 1 s of tones plays in real time
            int[] heard = sound(g);
            // More than 8000 samples must be above silence, so the sound was actually played, not
            // just opened.
            assertTrue(heard[1] > 8000, "too little was played: " + heard[1]);
            // The daemon's tones peak at 8000; half volume halves them.
            assertEquals(4000, heard[2], 250);
            assertFalse(g.lines().stream().anyMatch(l -> l.contains("[TTS] ")), "TTS complained");
        }
    }

    @Test
    void audioThatIsNotWavIsDroppedAndTheGameGoesOn(@TempDir Path dir) throws Exception {
        // The extra argument makes the served audio something other than WAV.
        try (Played p = Played.start(dir, List.of("--tts-format", "raw"))) {
            Game g = p.game;
            g.run("/whispers say hello there");
            // Playback fails with javax.sound's UnsupportedAudioFileException, the failure is
            // logged, and the game keeps running.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.contains("[TTS] playback failed: javax.sound.sampled.UnsupportedAudioFileException")), 200),
                    "no playback failure");
            assertTrue(g.lines().contains("[system] Rin: Dev said: hello there."), "her text still shows");
        }
    }

    @Test
    void theSttKeyListensAndSendsWhatWasSaid(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Presses the STT toggle key binding.
            g.run("!key zallabex.stt_toggle");
            assertTrue(g.tickUntil(p.koa::listening, 40), "the daemon is not listening");
            assertTrue(g.lines().contains("[actionbar] Listening..."));
            // Feeds recognized text in, which must appear first as interim action-bar text and
            // then as the player's chat line.
            p.koa.sttLine("come over here");
            assertTrue(g.tickUntil(() -> g.lines().contains("[actionbar] come over here"), 40), "no interim text");
            assertTrue(g.tickUntil(() -> g.lines().contains("[system] You: come over here"), 60), "the final text was not said");
            // The final text must reach the daemon as the userContent of a chat request.
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(r -> "come over here".equals(Errands.str(r, "userContent"))), 40));
            g.tickUntil(() -> false, 10); // the toggle's 400 ms debounce
            g.run("!key zallabex.stt_toggle");
            assertTrue(g.tickUntil(() -> !p.koa.listening(), 40), "still listening after the second press");
        }
    }

    @Test
    void withNoSpeechListeningTimesOut(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!key zallabex.stt_toggle");
            assertTrue(g.tickUntil(p.koa::listening, 40));
            // With no speech, the action bar must report a timeout within 140 ticks.
            assertTrue(g.tickUntil(() -> g.lines().contains("[actionbar] No speech heard."), 140), "no timeout");
            assertTrue(g.tickUntil(() -> !p.koa.listening(), 40), "the daemon was not told to stop");
        }
    }

    @Test
    void withTheDaemonDownTheSttKeySaysSo(@TempDir Path dir) {
        // Started without Played, so no daemon is running, and the key must report the panel as
        // offline and the start as failed.
        Game g = Game.start("--dir", dir.toString());
        try {
            g.tick(5);
            g.run("!key zallabex.stt_toggle");
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.contains("[STT] panel offline")), 60), "no offline note");
            assertTrue(g.lines().stream().anyMatch(l -> l.contains("[STT] start failed")));
        } finally {
            // There is no try-with-resources here, so the game is stopped in finally, even when an
            // assertion fails.
            g.stop();
        }
    }

    // The samples played since the last look, how many above silence, and their peak.
    private static int[] sound(Game g) {
        // Takes the first "[sound]" line of the report. orElseThrow fails the test if there is
        // none.
        String line = g.run("!sound").stream().filter(l -> l.startsWith("[sound]")).findFirst().orElseThrow();
        Matcher m = SOUND.matcher(line);
        assertTrue(m.matches(), line);
        // Returns the three numbers in pattern order: samples, samples above silence, peak.
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }
}
