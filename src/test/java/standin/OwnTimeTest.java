/*
 * Checks the chat requests that her own time produces, as recorded by the fake daemon: a free
 * moment, then a finished step of a task she was given, then a passive line carrying a commission
 * while she is away. Each scenario drives the game with commands and then polls the daemon's
 * recorded requests through ProactiveTest.until.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Her own time (free_moment, goal_step_done) and her away lines while on a commission. */
class OwnTimeTest {
    @Test
    void freeMomentThenAStepDoneAreAskedAbout(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Standing free for 30 s earns a free moment.
            assertTrue(ProactiveTest.until(p, r -> "free_moment".equals(Errands.str(r, "triggerType")), 1000), "no free_moment");
            // A task of hers that comes free is asked about once it has settled.
            Errands.tree(g, 4, 4);
            Errands.say(g, "mine a log", "mine:log:1");
            // 1200 ticks is one minute at 20 ticks a second. Within that time the tree must be
            // felled and the finished step must settle.
            assertTrue(ProactiveTest.until(p, r -> "goal_step_done".equals(Errands.str(r, "triggerType")), 1200), "no goal_step_done");
            // The first goal_step_done request is taken. orElseThrow cannot fail here, because
            // until has just seen at least one such request.
            JsonObject done = p.koa.chatRequests().stream().filter(r -> "goal_step_done".equals(Errands.str(r, "triggerType")))
                    .findFirst().orElseThrow();
            assertTrue(Errands.str(done, "finishedTask").startsWith("mine"), done.toString());
        }
    }

    @Test
    void awayOnACommissionSheChatsFromAfar(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Errands.say(g, "get iron", "gather:iron:3");
            // The gather commission sends her away, so companion() turns null within 100 ticks.
            // Every check after this depends on her being absent.
            assertTrue(g.tickUntil(() -> g.companion() == null, 100), "she did not leave");
            // While she is away there is no free moment to give her.
            assertTrue(g.run("/whispers goal now").contains("[system] [goal] She is not here."));
            assertTrue(ProactiveTest.until(p, r -> "passive_observation".equals(Errands.str(r, "triggerType"))
                    && r.has("commission") && !r.get("commission").isJsonNull(), 2000), "no away line");
            // The newest recorded request is taken as the away line that until has just matched.
            JsonObject away = p.koa.chatRequests().get(p.koa.chatRequests().size() - 1);
            assertEquals("Far", Errands.str(away, "proximity"));
            assertTrue(g.lines().stream().anyMatch(l -> l.contains("away line asked for: gather:iron")));
        }
    }
}
