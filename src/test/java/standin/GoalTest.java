package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /whispers goal and goal now: her goals from /api/goals; the free-moment wake or why not. */
class GoalTest {
    @Test
    void goalsAndFreeMoment(@TempDir Path dir) throws Exception {
        Path goals = dir.resolve("goals.json");
        // The active goal has a log and a step, so its line shows the action and only the last log
        // entry, "fetched seeds". The open goal has an empty log and shows just its intent. The
        // one done entry becomes the count of 1.
        Files.writeString(goals, "{\"goals\":[{\"intent\":\"build a garden\",\"state\":\"active\",\"log\":[\"picked a spot\","
                + "\"fetched seeds\"],\"step\":{\"action\":\"farm\"}},{\"intent\":\"learn a song\",\"state\":\"open\",\"log\":[]}],"
                + "\"done\":[{\"intent\":\"say hello\",\"state\":\"done\",\"log\":[]}]}");
        try (Played p = Played.start(dir.resolve("game"), List.of("--goals", goals.toString()))) {
            Game game = p.game;
            game.run("/whispers goal");
            // The listing arrives over later ticks, so the test waits for the done-count line
            // before it reads the other lines from the log.
            assertTrue(waitFor(game, "[system] [goal] Done lately: 1"), "no goal list");
            assertTrue(game.lines().contains("[system] [goal] on it: build a garden | doing farm | last: fetched seeds"));
            assertTrue(game.lines().contains("[system] [goal] open: learn a song"));

            assertTrue(game.run("/whispers goal now").contains("[system] [goal] Sent a free moment."));
            assertTrue(game.tickUntil(() -> p.koa.chatRequests().stream()
                    .anyMatch(r -> r.has("triggerType") && r.get("triggerType").getAsString().equals("free_moment")), 100));
            assertTrue(waitFor(game, "[system] Rin: That was free moment."), "no free-moment line");

            // Quiet mode is a toggle. This call turns it on so that goal now is refused, and the
            // call after the check turns it off again.
            game.run("/whispers quiet");
            assertTrue(game.run("/whispers goal now").contains("[system] [goal] No free moment sent: quiet mode is on."));
            game.run("/whispers quiet");

            // A daemon that sends no done list is an older build, and the player is told so.
            Files.writeString(goals, "{\"goals\":[]}");
            game.run("/whispers goal");
            assertTrue(waitFor(game, "[system] [goal] Nothing on her list."));
            assertTrue(game.lines().stream().anyMatch(l -> l.startsWith("[system] [goal] The KOA server running now is an older build")));
        }
    }

    /**
     * Polls for up to 100 ticks for a whole console line that matches exactly, and returns false
     * on timeout so the caller's assert fails.
     */
    private static boolean waitFor(Game game, String line) {
        return game.tickUntil(() -> game.lines().contains(line), 100);
    }
}
