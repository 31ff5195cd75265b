/*
 * A fake friend's companion is added to the party, spoken to through party commands, kept from
 * chains of wakes, held back by quiet mode, and then removed. The fake friend has no client. Its
 * companion is found by the id that Brain.fakeId derives from the friend's name. All model
 * requests go to the same daemon, so the count of its chat requests shows how many companions were
 * woken.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.presence.CompanionPresence;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Party and table talk: a fake friend's companion comes, is woken by name, wakes hers once, and leaves. */
class PartyTest {
    @Test
    void fakeFriendTalksAndLeaves(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            // Given only the friend's name, the command joins no one and prints the usage line
            // instead.
            assertTrue(game.run("/whispers party fake Bob").contains(
                    "[system] [party] Both names are needed: /koa party fake <friend> <companion> [look]."));
            assertTrue(game.run("/whispers party fake Bob Mira").contains(
                    "[system] [party] Bob joined with Mira (fake; thinks through your KOA)."));
            // The lookup uses the fake id, so a non-null result shows an entity was spawned for
            // that id. It must also carry the second argument as its name.
            WhispersEntity mira = CompanionPresence.findFor(game.server(), Brain.fakeId("Bob"));
            assertNotNull(mira);
            assertEquals("Mira", mira.getName().getString());

            // Bob's words name both: each is woken once; Mira's reply naming Rin and Rin's naming Mira wake nobody again.
            assertTrue(game.run("/whispers party says Bob Mira, say hi to Rin").contains("[system] <Bob> Mira, say hi to Rin"));
            assertTrue(game.tickUntil(() -> game.lines().contains("[system] Mira: Bob said: Mira, say hi to Rin."), 200), "Mira did not answer");
            assertTrue(game.tickUntil(() -> game.lines().contains("[system] Rin: Bob said: Mira, say hi to Rin."), 200), "Rin was not woken");
            // The paced ticks leave room for any wake caused by the two replies. The count of two
            // below proves that none came.
            game.tickPaced(60);
            List<JsonObject> chats = p.koa.chatRequests();
            assertEquals(2, chats.size(), chats.toString());
            // Every request names the friend as speaker, so neither companion was woken by the
            // other's reply.
            assertTrue(chats.stream().allMatch(r -> r.getAsJsonObject("speaker").get("name").getAsString().equals("Bob")), chats.toString());

            // Quiet, with someone else at the table, she does not answer another's call of her name.
            game.run("/whispers quiet");
            // The friend, not her own player, says her name while quiet mode is on. The request
            // count must stay at two.
            game.run("/whispers party says Bob Rin, are you there?");
            assertTrue(game.lines().stream().anyMatch(l -> l.endsWith("stays quiet: someone else said her name")));
            game.tickPaced(40);
            assertEquals(2, p.koa.chatRequests().size());
            // A second quiet command turns the mode back off, as quiet is a toggle.
            game.run("/whispers quiet");

            assertTrue(game.run("/whispers party leaves Bob").contains(
                    "[system] [party] Bob left; her companion is put away with her things."));
            // One tick lets the departure take effect before the lookup by fake id is expected to
            // find nothing.
            game.tick(1);
            assertNull(CompanionPresence.findFor(game.server(), Brain.fakeId("Bob")));
            assertTrue(game.run("/whispers party says hello").contains("[system] [party] No fake friend is here."));
        }
    }
}
