/*
 * Tests the companion's field jobs on the flat test world: farming, fishing, picking up items,
 * handing items over, gathering dropped items on her own, and what she does when her bag is full.
 * Items are placed with /summon near her so that her automatic pickup moves them into her bag. A
 * job starts with a spoken reply carrying an [ACT:...] tag and ends when the daemon stub records
 * the matching event. fast ticks with no pause and suits waits that only need game time, while
 * tickUntil is used wherever a reply from the daemon must arrive first.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FARM, FISH, PICKUP, HANDOVER, ambient pickup and the bag-full notice walk. */
class FieldWorkTest {
    // The flat ground's top is y -61; she and the player stand at y -60.

    static void item(Game g, double x, double z, String id, int count) {
        // Locale.ROOT keeps a period as the decimal mark, because under some default locales %.2f
        // would print a comma that the command parser rejects. The item is placed at the standing
        // height of y -60.
        g.run(String.format(java.util.Locale.ROOT, "/summon minecraft:item %.2f -60 %.2f {Item:{id:\"%s\",count:%d}}", x, z, id, count));
    }

    /**
     * Counts the same way as Errands.bag but has no check for her being away, so it should be
     * called only while she is in the world.
     */
    static int bag(Game g, Item item) {
        var inv = CompanionData.of(g.companion()).getInventory();
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).is(item)) n += inv.getStackInSlot(i).getCount();
        }
        return n;
    }

    static int carried(Game g, Item item) {
        var inv = g.player().getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Returns the first logged event whose kind matches, or null while none has arrived.
     */
    static JsonObject event(Played p, String kind) {
        return p.koa.eventLogs().stream()
                .filter(e -> e.has("kind") && kind.equals(e.get("kind").getAsString())).findFirst().orElse(null);
    }

    // Runs ticks at once (no waiting) until cond holds: for game-time waits with no HTTP answer pending.
    static boolean fast(Game g, BooleanSupplier cond, int maxTicks) {
        // cond is checked before each tick and once more at the end, so a condition that already
        // holds returns true without any tick, and maxTicks of 0 only reads cond.
        for (int i = 0; i < maxTicks && !cond.getAsBoolean(); i++) g.tick(1);
        return cond.getAsBoolean();
    }

    static BlockState at(Game g, int x, int y, int z) {
        return g.level().getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void farmHarvestsReplantsAndSowsEmptyFarmland(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Two seeds are dropped beside her, and the wait confirms her pickup put them in her
            // bag before the job starts.
            item(g, 0.5, 2.5, "minecraft:wheat_seeds", 2);
            assertTrue(fast(g, () -> bag(g, Items.WHEAT_SEEDS) == 2, 200), "the seeds never reached her bag");
            // The farmland covers x 3 to 5 and z 0 to 1, six cells at y -61, and the crops sit one
            // block above at y -60.
            g.run("/fill 3 -61 0 5 -61 1 minecraft:farmland");
            // One ripe wheat at age 7 and one young wheat at age 3 go on the field, and the other
            // four cells stay bare.
            g.run("/setblock 3 -60 0 minecraft:wheat[age=7]");
            g.run("/setblock 4 -60 0 minecraft:wheat[age=3]");

            g.run("/whispers say time to farm [ACT:farm]");
            assertTrue(g.tickUntil(() -> event(p, "farm_resolved") != null, 600), p.koa.eventLogs().toString());
            JsonObject log = event(p, "farm_resolved");
            assertEquals(1, log.get("cropsHarvested").getAsInt());
            assertEquals(1, log.get("cropsReplanted").getAsInt());
            assertEquals(2, log.get("cropsPlanted").getAsInt(), "two bought seeds and the harvest's one, less the replant, go on the empty farmland");
            assertEquals("wheat", log.get("cropTypes").getAsJsonArray().get(0).getAsString());
            // The ripe crop is back at age 0; the young one is left; two of the four empty cells are sown.
            assertEquals(0, ((CropBlock) Blocks.WHEAT).getAge(at(g, 3, -60, 0)));
            assertEquals(3, ((CropBlock) Blocks.WHEAT).getAge(at(g, 4, -60, 0)));
            int crops = 0;
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(3, -60, 0), new BlockPos(5, -60, 1))) {
                if (g.level().getBlockState(pos).is(Blocks.WHEAT)) crops++;
            }
            // Of the six cells, the replanted one, the young one and the two newly sown ones make
            // four crops; the remaining two stay bare.
            assertEquals(4, crops);
            // One wheat from the harvest stays in her bag, and every seed has gone into the
            // ground.
            assertEquals(1, bag(g, Items.WHEAT));
            assertEquals(0, bag(g, Items.WHEAT_SEEDS));
        }
    }

    @Test
    void farmWithACropNameHarvestsOnlyThatCrop(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/fill 3 -61 0 4 -61 0 minecraft:farmland");
            g.run("/setblock 3 -60 0 minecraft:wheat[age=7]");
            g.run("/setblock 4 -60 0 minecraft:carrots[age=7]");
            // The action parameter "carrot" selects the crop, which the event logs as "carrots",
            // while the ripe wheat beside it must stay at age 7.
            g.run("/whispers say pull the carrots [ACT:farm:carrot]");
            assertTrue(g.tickUntil(() -> event(p, "farm_resolved") != null, 600), p.koa.eventLogs().toString());
            assertEquals("carrots", event(p, "farm_resolved").get("cropTypes").getAsJsonArray().get(0).getAsString());
            assertEquals(7, ((CropBlock) Blocks.WHEAT).getAge(at(g, 3, -60, 0)), "the wheat was harvested too");
            assertEquals(0, ((CropBlock) Blocks.CARROTS).getAge(at(g, 4, -60, 0)), "the carrots were not harvested and replanted");
            // No wheat in her bag confirms that the wheat was left standing.
            assertEquals(0, bag(g, Items.WHEAT));
        }
    }

    @Test
    void sheStepsUpFromFarmlandOntoTheGrass(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // She stands on farmland (15/16 high); the player walks off over the grass and she follows.
            g.run("/fill -1 -61 2 2 -61 5 minecraft:farmland");
            g.tick(20);
            // The player walks to x -8.5, z 0.5, which is off the field.
            g.run("!walk -8.5 0.5");
            // Farmland's top is at -61 + 15/16 = -60.0625, so a Y of exactly -60.0 together with X
            // below -2 means she is standing on a full block beyond the field.
            assertTrue(fast(g, () -> her.getX() < -2 && her.getY() == -60.0, 200), "she stayed on the field: " + her.position());
        }
    }

    @Test
    void fishWithARodCatchesIntoHerBag(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // A 5 by 5 pool at x 5 to 9 and z -2 to 2 replaces the ground blocks, so its surface
            // is level with the ground.
            g.run("/fill 5 -61 -2 9 -61 2 minecraft:water");
            item(g, her.getX(), her.getZ(), "minecraft:fishing_rod", 1);
            assertTrue(fast(g, () -> bag(g, Items.FISHING_ROD) == 1, 200), "the rod never reached her bag");

            g.run("/whispers say go fish [ACT:fish]");
            // tickUntil is used here because the reply has to come from the daemon. After that,
            // catching runs in game time only, so fast is enough.
            assertTrue(g.tickUntil(() -> her.getMainHandItem().is(Items.FISHING_ROD), 100), "she never drew the rod");
            BooleanSupplier fish = () -> bag(g, Items.COD) + bag(g, Items.SALMON) + bag(g, Items.PUFFERFISH) + bag(g, Items.TROPICAL_FISH) > 0;
            assertTrue(fast(g, fish, 900), "nothing caught");
            // 36 is 6 squared, so she must be within 6 blocks of a point above the middle of the
            // pool.
            assertTrue(her.distanceToSqr(6.5, -60.5, 0.5) < 36, "she did not fish at the water: " + her.position());
            assertNull(event(p, "fish_no_rod"));
        }
    }

    @Test
    void fishWithoutARodTellsTheDaemonAndStops(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/fill 5 -61 -2 9 -61 2 minecraft:water");
            g.run("/whispers say go fish [ACT:fish]");
            assertTrue(g.tickUntil(() -> event(p, "fish_no_rod") != null, 200), p.koa.eventLogs().toString());
            // With no rod she ends up with no pending action, so she dropped the job after
            // reporting it.
            assertNull(g.companion().getPendingAction());
        }
    }

    @Test
    void pickupTakesItemsAroundThePlayerWhileSheStays(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers stay");
            item(g, 3.5, 0.5, "minecraft:wheat", 2);
            item(g, 0.5, -2.5, "minecraft:carrot", 1);
            g.run("/whispers say grab those [ACT:pickup]");
            assertTrue(g.tickUntil(() -> event(p, "pickup_resolved") != null, 400), p.koa.eventLogs().toString());
            // Three items give an itemsPicked of 2, so it counts the two dropped stacks, not what
            // they contain.
            assertEquals(2, event(p, "pickup_resolved").get("itemsPicked").getAsInt());
            assertEquals(2, bag(g, Items.WHEAT));
            assertEquals(1, bag(g, Items.CARROT));
            // The player's count stays at 0, so everything went into her bag and not to him.
            assertEquals(0, carried(g, Items.WHEAT) + carried(g, Items.CARROT));
        }
    }

    @Test
    void ambientPickupFillsTheBagThenSheWalksBackWithTheNoticeAndPickupIsRefused(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // 36 bag slots of cobblestone and one stack more, lying 7 blocks from the player.
            for (int i = 0; i < 37; i++) item(g, 7.5, 0.5, "minecraft:cobblestone", 64);
            assertTrue(fast(g, her::isBagFull, 800), "the bag never filled: " + bag(g, Blocks.COBBLESTONE.asItem()));
            // 36 * 64 = 2304 cobblestone is exactly a full bag.
            assertEquals(36 * 64, bag(g, Blocks.COBBLESTONE.asItem()));
            // She must still be away from the player when the bag fills, so that the closeness
            // check that follows shows she walked back.
            assertTrue(her.distanceTo(g.player()) > 4, "she was already beside the player");
            String notice = "[system] Rin's bag is full.";
            assertTrue(fast(g, () -> g.lines().contains(notice), 300), "no bag-full notice");
            // The notice has to come from within 3 blocks of the player.
            assertTrue(her.distanceTo(g.player()) <= 3.0, "the notice came from " + her.distanceTo(g.player()) + " blocks");
            assertFalse(g.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    g.player().getBoundingBox().inflate(10)).isEmpty(), "the last stack should still lie there");

            // Asked to pick up with a full bag, she repeats the notice and takes no job.
            long before = g.lines().stream().filter(notice::equals).count();
            g.run("/whispers say grab that [ACT:pickup]");
            // Counting copies of the notice, instead of testing that it is present, separates the
            // repeat from the first copy already in the log.
            assertTrue(g.tickUntil(() -> g.lines().stream().filter(notice::equals).count() > before, 200), "no second notice");
            // Neither a pending action nor a pickup_resolved event follows, so the refusal set up
            // no job.
            assertNull(her.getPendingAction());
            assertNull(event(p, "pickup_resolved"));
        }
    }

    @Test
    void ambientPickupFetchesBreadPastThePlayerStandingStill(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The player walks to x 20, z 0, and a hundred ticks let her catch up and settle near
            // him.
            g.run("!walk 20 0");
            g.tick(100);
            // Three blocks past him: her way leads by him, and backing off must not keep her from it.
            item(g, 23.5, 0.5, "minecraft:bread", 1);
            // No reply is awaited here, so fast is enough, and the bread count in her bag alone
            // shows that she fetched it.
            assertTrue(fast(g, () -> bag(g, Items.BREAD) == 1, 300), "the bread was never fetched: " + g.companion().position());
        }
    }

    @Test
    void handoverDropsTheStackAtThePlayersFeet(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // The cod is dropped on her so that her pickup takes all five before the player moves
            // away.
            item(g, her.getX(), her.getZ(), "minecraft:cod", 5);
            assertTrue(fast(g, () -> bag(g, Items.COD) == 5, 200), "the cod never reached her bag");
            // Teleporting the player to x 8 puts him away from her, so the handover needs her to
            // reach him.
            g.run("/tp Dev 8 -60 0");
            g.tick(5);

            g.run("/whispers say can I have the fish [ACT:handover:cod]");
            assertTrue(g.tickUntil(() -> event(p, "handover_resolved") != null, 300), p.koa.eventLogs().toString());
            assertEquals("minecraft:cod", event(p, "handover_resolved").get("itemId").getAsString());
            assertEquals(5, event(p, "handover_resolved").get("count").getAsInt());
            // The whole stack of five moves: her bag goes to 0 and the player goes from 0 to 5.
            assertEquals(0, bag(g, Items.COD));
            assertEquals(5, carried(g, Items.COD), "the player did not get the stack");
        }
    }

    @Test
    void handoverOfSomethingSheLacksDropsNothing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            item(g, her.getX(), her.getZ(), "minecraft:cod", 5);
            assertTrue(fast(g, () -> bag(g, Items.COD) == 5, 200));
            g.run("/whispers say give me a diamond [ACT:handover:diamond]");
            // The reply is acted on, yet a hundred ticks later no handover is logged and her five
            // cod are untouched, so a handover of something she lacks drops nothing.
            assertTrue(g.tickUntil(() -> g.lines().contains("[system] Rin: Doing handover:diamond."), 100));
            g.tick(100);
            assertNull(event(p, "handover_resolved"));
            assertEquals(5, bag(g, Items.COD));
            assertEquals(0, carried(g, Items.COD));
        }
    }
}
