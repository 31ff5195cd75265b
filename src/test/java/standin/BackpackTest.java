/*
 * Drives the client through the hub into her backpack menu and checks what moving items does on
 * the server. A stack moved to her produces a gift chat request naming the total, and an item put
 * in her offhand produces an equipment_changed event. Closing the menu after she has despawned
 * sends no gift. openBackpack is the shared setup: it holds three bread and opens the backpack
 * screen from the hub.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.companion.CompanionData;
import com.zallabex.inventory.CompanionInventory;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backpack and gifts: the hub opens her bag; items moved in are a gift, an offhand change is logged. */
class BackpackTest {
    // Menu slots: her offhand is 4, her bag starts at 5, the player's hotbar starts at 68.
    @Test
    void itemsPutInHerBagAreAGift(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            openBackpack(game);
            // Clicking the hotbar slot picks the three bread up onto the cursor.
            game.run("!slot 68");
            // A right click on her offhand, slot 4, places a single bread there and leaves two on
            // the cursor.
            game.run("!slot 4 right");
            // The remaining two go into the first bag slot.
            assertTrue(game.run("!slot 5").contains("[slot] 5: 2 minecraft:bread (Bread)"));
            assertTrue(game.run("!close").contains("[screen] closed"));
            game.tick(1);
            // Closing on the client must also close the server menu within one tick.
            assertNull(game.player().containerMenu, "the server menu is still open");

            assertTrue(game.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(r -> trigger(r).equals("gift")), 100), "no gift request");
            JsonObject gift = p.koa.chatRequests().stream().filter(r -> trigger(r).equals("gift")).findFirst().get();
            // The gift counts all three bread moved to her, the one in the offhand included.
            assertEquals("bread x3", gift.get("giftName").getAsString());
            assertTrue(game.tickUntil(() -> p.koa.eventLogs().stream().anyMatch(e -> e.get("kind").getAsString().equals("equipment_changed")), 100));
            JsonObject change = p.koa.eventLogs().stream().filter(e -> e.get("kind").getAsString().equals("equipment_changed")).findFirst().get();
            assertEquals("offhand", change.get("slot").getAsString());
            assertEquals("minecraft:bread", change.get("to").getAsString());
            CompanionInventory bag = CompanionData.of(game.companion()).getInventory();
            // Menu slot 5 is the inventory's GENERAL_START slot.
            assertEquals(2, bag.getStackInSlot(CompanionInventory.GENERAL_START).getCount());
        }
    }

    @Test
    void noGiftWhenSheLeftWhileTheBagWasOpen(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game game = p.game;
            openBackpack(game);
            game.run("!slot 68");
            game.run("!slot 5");
            // She despawns while the menu is still open, so the close happens after she is gone.
            game.run("/whispers despawn");
            List<String> said = game.run("!close");
            game.tick(2);
            assertTrue(game.lines().contains("[system] [Whispers] she slipped away"), said.toString());
            // Twenty more ticks run before checking that no gift request was sent.
            game.tickPaced(20);
            assertTrue(p.koa.chatRequests().stream().noneMatch(r -> trigger(r).equals("gift")));
        }
    }

    private static void openBackpack(Game game) {
        game.run("!hold minecraft:bread 3");
        game.run("!key key.zallabex.hub");
        game.tick(2);
        game.run("!click Backpack");
        game.tick(2);
        assertTrue(game.run("!screen").contains("[screen] 'Her Backpack' (CompanionScreen)"));
        assertEquals(Items.BREAD, game.player().getMainHandItem().getItem());
    }

    private static String trigger(JsonObject request) {
        // A request without a triggerType maps to an empty string, so the equals checks never meet
        // null.
        return request.has("triggerType") ? request.get("triggerType").getAsString() : "";
    }
}
