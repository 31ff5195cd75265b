/*
 * Checks the talk path in both directions. "/whispers say" echoes the player's line in chat, and
 * the daemon receives the text unchanged, including its ACT tag. The reply then appears as her
 * chat line and as her name tag, its audio is fetched, and the tagged action stops her following.
 * The second test checks that a reply with no text still carries out its action and adds no chat
 * line from her.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talk: /whispers say reaches the daemon; her reply is shown, spoken and acted on. */
class TalkTest {
    @Test
    void sayReachesHerAndHerReplyComesBack(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            WhispersEntity her = game.companion();
            List<String> said = game.run("/whispers say hello there [ACT:stop_follow]");
            assertTrue(said.contains("[system] You: hello there [ACT:stop_follow]"), said.toString());

            assertTrue(game.tickUntil(() -> game.lines().contains("[system] Rin: Dev said: hello there."), 200), "no reply");
            // The last recorded chat request is the one just sent. Its userContent keeps the ACT
            // tag as typed.
            JsonObject req = p.koa.chatRequests().get(p.koa.chatRequests().size() - 1);
            assertEquals("hello there [ACT:stop_follow]", req.get("userContent").getAsString());
            // The tag became her action, the reply line her bubble, and its audio was fetched by the client.
            assertFalse(her.isFollowEnabled());
            // Both the entity flag and the stored CompanionData follow mode must show that she
            // stays.
            assertEquals(CompanionData.FollowMode.STAYING, CompanionData.of(her).getFollowMode());
            assertTrue(her.isCustomNameVisible());
            assertTrue(her.getName().getString().startsWith("Dev said: hello there."), her.getName().getString());
            assertTrue(game.tickUntil(() -> game.lines().stream().anyMatch(l -> l.startsWith("[koa] GET /api/audio/tts-")), 100),
                    "the client did not fetch the audio");
            assertTrue(game.tickUntil(() -> game.lines().contains("[system] Rin: Doing stop_follow."), 200));
        }
    }

    @Test
    void anEmptyReplyStillActs(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            // The line count is taken now, so the check below looks only at lines added after this
            // message.
            int from = game.lines().size();
            game.run("/whispers say ? [ACT:stop_follow]");
            assertTrue(game.tickUntil(() -> game.lines().contains("[system] [Whispers] (empty reply)"), 200), "no empty-reply line");
            assertFalse(game.companion().isFollowEnabled());
            // An empty reply shows only the system note, never a line from her.
            assertTrue(game.lines().subList(from, game.lines().size()).stream().noneMatch(l -> l.startsWith("[system] Rin:")));
        }
    }
}
