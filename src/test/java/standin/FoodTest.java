/*
 * Exercises cooking, feast serving and barrel pouring with kitchen mods loaded into the session
 * through --mods. Each test builds stations with /setblock and fills her bag through dropped items
 * she picks up. It then gives orders as reply tags and waits on printed lines, bag and inventory
 * counts, and daemon requests or event logs. Orders are given one at a time, with a wait until she
 * is idle between them, because the next tag is only taken once her pending action is null.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cooking at the kitchen mods' stations, serving from a feast, pouring from a barrel's tap. */
class FoodTest {
    /**
     * Passed as one comma-separated --mods value; serveFromFeast and pourFromBarrel load only the
     * single mod they need.
     */
    private static final String KITCHENS = "farmersdelight,kaleidoscope_cookery,kaleidoscope_tavern";

    // An item lying at her feet; she takes it into her bag.
    private static void dropAtHer(Game g, String item, int count) {
        WhispersEntity her = g.companion();
        g.run(String.format(Locale.ROOT, "/summon minecraft:item %.2f %.2f %.2f {Item:{id:\"%s\",count:%d}}",
                her.getX(), her.getY(), her.getZ(), item, count));
    }

    /**
     * Sums counts over every slot whose item id string equals item. Stacks of 2 and 1 carrots in
     * two slots give 3.
     */
    private static int inBag(Game g, String item) {
        var bag = CompanionData.of(g.companion()).getInventory();
        int n = 0;
        for (int i = 0; i < bag.getSlots(); i++) {
            if (BuiltInRegistries.ITEM.getKey(bag.getStackInSlot(i).getItem()).toString().equals(item)) n += bag.getStackInSlot(i).getCount();
        }
        return n;
    }

    /**
     * Returns the first matching stack, not a sum over the inventory. With no match,
     * ItemStack.EMPTY gives a count of 0, so the count checks fail cleanly.
     */
    private static ItemStack held(Game g, String item) {
        Inventory inv = g.player().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).equals(ResourceLocation.parse(item))) return inv.getItem(i);
        }
        return ItemStack.EMPTY;
    }

    private static boolean printed(Game g, String text) {
        return g.lines().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Returns only the first event of that kind. Every logged event is expected to carry a kind
     * field.
     */
    private static Optional<JsonObject> logged(KoaDaemon koa, String kind) {
        return koa.eventLogs().stream().filter(e -> kind.equals(e.get("kind").getAsString())).findFirst();
    }

    private static boolean idle(Game g) {
        return g.companion().getPendingAction() == null;
    }

    // Soup in Farmer's Delight's cooking pot over a campfire she lights, carrot cut on Kaleidoscope
    // Cookery's chopping board, ale sealed in Kaleidoscope Tavern's barrel.
    @Test
    void cookAtEachKitchen(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", KITCHENS)) {
            Game g = p.game;
            // The campfire is placed unlit under the pot; she has to light it herself, as checked
            // after the soup.
            g.run("/setblock 3 -60 4 minecraft:campfire[lit=false]");
            g.run("/setblock 3 -59 4 farmersdelight:cooking_pot");
            g.run("/setblock -3 -60 4 kaleidoscope_cookery:chopping_board");
            g.run("/setblock 4 -60 7 kaleidoscope_tavern:barrel[facing=west]");
            dropAtHer(g, "minecraft:carrot", 2);
            dropAtHer(g, "minecraft:potato", 1);
            dropAtHer(g, "minecraft:beef", 1);
            dropAtHer(g, "minecraft:wheat", 3);
            // Waits for the wheat and beef to be picked up before any order, so she has the
            // ingredients when the recipes are checked.
            assertTrue(g.tickUntil(() -> inBag(g, "minecraft:wheat") == 3 && inBag(g, "minecraft:beef") == 1, 200));

            g.run("/whispers say soup please [ACT:cook:vegetable_soup]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin gave you Vegetable Soup"), 600));
            assertEquals(1, held(g, "farmersdelight:vegetable_soup").getCount());
            assertTrue(g.level().getBlockState(new BlockPos(3, -60, 4)).getValue(BlockStateProperties.LIT), "she did not light the fire");
            // Two carrots were dropped and one is left, so the soup used one carrot.
            assertEquals(1, inBag(g, "minecraft:carrot"));

            // Waits until she is idle; a tag sent while the soup order is still pending would not
            // start the next dish.
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say chop it [ACT:cook:sliced_carrot]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin gave you Sliced Carrot x2"), 600));
            // The one remaining carrot, cut on the board, gives two slices.
            assertEquals(2, held(g, "kaleidoscope_cookery:sliced_carrot").getCount());

            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say brew some [ACT:cook:ale]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin left Ale to ferment in the Barrel."), 600));
            // All three wheat went into the barrel, so the bag holds none.
            assertEquals(0, inBag(g, "minecraft:wheat"));
            // Leaving a brew to ferment also sends a cook_left trigger request to the daemon.
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream()
                    .anyMatch(r -> r.has("triggerType") && r.get("triggerType").getAsString().equals("cook_left")), 100));
        }
    }

    // Cooking mistakes: no station in reach, an unknown dish, a missing ingredient (she goes out for it).
    @Test
    void cookMistakes(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", KITCHENS)) {
            Game g = p.game;
            g.run("/whispers say soup please [ACT:cook:vegetable_soup]");
            // With no stations placed, the soup order ends with a reply that no pot is in reach.
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin can't find a Cooking Pot nearby."), 300));
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say a moon cake [ACT:cook:moon_cake]");
            // An id that no recipe knows is echoed back as given.
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin doesn't know how to cook moon_cake."), 300));

            // This campfire takes its default state, and the bag is empty, so the order below
            // fails on the first ingredient instead of the station.
            g.run("/setblock 3 -60 4 minecraft:campfire");
            g.run("/setblock 3 -59 4 farmersdelight:cooking_pot");
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say soup please [ACT:cook:vegetable_soup]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin goes to gather Carrot for the Vegetable Soup."), 300));
            // Going out for the missing carrot turns the order into an active commission.
            assertTrue(CompanionData.of(g.companion()).isCommissionActive());
        }
    }

    // With no kitchen mod, cooking is off.
    @Test
    void noKitchenMod(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers say soup please [ACT:cook:vegetable_soup]");
            // Without any kitchen mod the order is refused with a log line, and startup has
            // already printed that cooking is off.
            assertTrue(g.tickUntil(() -> printed(g, "[Cook] not started: no kitchen mod is available"), 300));
            assertTrue(printed(g, "[Whispers][cookery] no kitchen mod installed, cooking is off"));
        }
    }

    // A serving off the feast for the player, one for herself; none to serve from before it stands.
    @Test
    void serveFromFeast(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "farmersdelight")) {
            Game g = p.game;
            g.run("/whispers say dinner [ACT:serve]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin can't find a feast to serve from."), 300));

            // Places the feast block the first serve could not find.
            g.run("/setblock 3 -60 4 farmersdelight:roast_chicken_block");
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say dinner [ACT:serve]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin gave you Plate of Roast Chicken"), 300));
            assertEquals(1, held(g, "farmersdelight:roast_chicken").getCount());
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say have some too [ACT:serve:self]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin helps herself to Plate of Roast Chicken."), 300));
            // After one serving for the player and one for her, the feast block reports 2 servings
            // left.
            assertEquals(2, g.level().getBlockState(new BlockPos(3, -60, 4)).getValue(
                    vectorwing.farmersdelight.common.block.FeastBlock.SERVINGS));
            // Each serving is logged as a separate feast_served event, so two are expected.
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream().filter(e -> e.get("kind").getAsString().equals("feast_served")).count() == 2, 100));
        }
    }

    // A bottle of the brewed ale at the barrel's tap; no barrel, and a barrel without its tap, pour nothing.
    @Test
    void pourFromBarrel(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "kaleidoscope_tavern")) {
            Game g = p.game;
            g.run("/whispers say a drink [ACT:pour]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin can't find a barrel to pour from."), 300));

            // A barrel facing west, filled below with two wheat, to brew the ale that is poured
            // later.
            g.run("/setblock 4 -60 7 kaleidoscope_tavern:barrel[facing=west]");
            dropAtHer(g, "minecraft:wheat", 2);
            assertTrue(g.tickUntil(() -> inBag(g, "minecraft:wheat") == 2 && idle(g), 200));
            g.run("/whispers say brew some [ACT:cook:ale]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin left Ale to ferment in the Barrel."), 600));
            // Lets the brew ferment for 120 ticks before asking to pour.
            g.tick(120);
            g.run("/whispers say a drink [ACT:pour]");
            // A barrel with brew in it but no tap still pours nothing, and she says why.
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin: the barrel has no tap."), 300));

            // A west-facing tap placed west of the barrel, one block up, makes the earlier pour
            // possible.
            g.run("/setblock 2 -59 7 kaleidoscope_tavern:tap[facing=west]");
            assertTrue(g.tickUntil(() -> idle(g), 200));
            g.run("/whispers say a drink [ACT:pour]");
            assertTrue(g.tickUntil(() -> printed(g, "[system] Rin gave you Ale"), 300));
            // Reads the brew level off the poured bottle, with 0 as the default if it is not set.
            // At least 1 shows the fermentation was carried into the item.
            int level = held(g, "kaleidoscope_tavern:ale").getOrDefault(
                    com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern.BREW_LEVEL, 0);
            assertTrue(level >= 1, "brew level " + level);
            assertTrue(g.tickUntil(() -> logged(p.koa, "drink_poured").isPresent(), 100));
            // The drink_poured event has to carry the same brew level as the bottle the player
            // holds.
            assertEquals(level, logged(p.koa, "drink_poured").get().get("brewLevel").getAsInt());
        }
    }
}
