/*
 * Plays scripted sessions in a running game to check building. It covers patterns from
 * BUILD_PATTERN, blueprint builds gated by BuildConfirmScreen, block states turned to a requested
 * facing, blueprint files in three formats on disk, undo of the last build, and the reasons the
 * guard gives for keeping a block. Each test starts a session through Played, makes her speak an
 * action tag with say, waits with awaitAction or awaitConfirm, then counts blocks with find in a
 * fixed box around spawn. The helpers at the end write the structure, schem and litematic files
 * byte for byte as those formats lay them out.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.client.hub.BuildConfirmScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Patterns, blueprint builds with the confirm screen, blueprint files, undo, the guard. */
class BuildingTest {

    // ---- BUILD_PATTERN ----

    @Test
    void patternIsBuiltBesideHer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // A pattern she has no grid for builds nothing.
            say(g, "draw a dragon [ACT:build_pattern:dragon]");
            // The action still arrives with param dragon; the build only places nothing.
            awaitAction(g, "dragon");
            g.tick(100);
            // Red and yellow wool are both counted, so neither the heart nor the smiley was put up
            // by mistake.
            assertEquals(0, count(g, Blocks.RED_WOOL) + count(g, Blocks.YELLOW_WOOL));

            say(g, "make a heart [ACT:build_pattern:heart]");
            awaitAction(g, "heart");
            // 16 is the number of 1 cells in the heart grid: 2 + 5 + 5 + 3 + 1.
            assertTrue(until(g, () -> count(g, Blocks.RED_WOOL) == 16, 300), "heart has " + count(g, Blocks.RED_WOOL));
            // Her blocks are remembered as placed: she leaves them when mining.
            BlockPos wool = find(g, Blocks.RED_WOOL).get(0);
            // Looking at one wool block makes the guard command report on it.
            g.run("!look " + wool.getX() + " " + wool.getY() + " " + wool.getZ());
            assertTrue(g.run("/whispers guard").stream().anyMatch(l -> l.contains("red_wool") && l.contains("kept (PLACED)")));
        }
    }

    // ---- BUILD with the confirm screen, CANCEL_BUILD ----

    @Test
    void acceptedBuildIsPlacedTurnedToTheFacing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The facing=east part of the parameter asks for the blueprint turned to face east.
            say(g, "a tower facing east please [ACT:build:watch_tower:facing=east]");
            // awaitConfirm is given the whole param string, the facing option included.
            awaitConfirm(g, "watch_tower:facing=east");
            List<String> screen = g.run("!screen");
            assertTrue(screen.contains("[screen] 'Build Watch Tower?' (BuildConfirmScreen)"), screen.toString());
            g.run("!click Build it");
            // The watch tower holds 7 ladders; up to 200 ticks run at full speed.
            assertTrue(until(g, () -> count(g, Blocks.LADDER) == 7, 200), "ladders: " + count(g, Blocks.LADDER));
            // Logs are counted only after every ladder is in place, and all 28 must be there.
            assertEquals(4 * 7, count(g, Blocks.SPRUCE_LOG));
            // Front north turned to face east is one clockwise step: the north-facing ladders face east.
            for (BlockPos pos : find(g, Blocks.LADDER)) {
                // Every ladder's FACING must read EAST after the single clockwise turn.
                assertEquals(Direction.EAST, g.level().getBlockState(pos).getValue(LadderBlock.FACING));
            }
        }
    }

    @Test
    void declineTimeoutCancelUnknownNameAndBlockedSiteBuildNothing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            say(g, "build a cabin [ACT:build:small_cabin]");
            awaitConfirm(g, "small_cabin");
            g.run("!click Not now");
            g.tick(60);
            // Cherry planks mark the cabin in this test; a count of 0 means nothing was built.
            assertEquals(0, count(g, Blocks.CHERRY_PLANKS));

            say(g, "build a cabin [ACT:build:small_cabin]");
            awaitConfirm(g, "small_cabin");
            // 240 ticks plus 5 of margin; by then the screen must have closed by itself.
            g.tick(12 * 20 + 5); // no answer within buildConfirmTimeoutSeconds
            assertEquals(null, g.minecraft().screen);
            g.tick(60);
            assertEquals(0, count(g, Blocks.CHERRY_PLANKS));

            say(g, "build a cabin [ACT:build:small_cabin]");
            awaitConfirm(g, "small_cabin");
            say(g, "no, stop [ACT:cancel_build]");
            // cancel_build clears the pending action, which closes the open request.
            assertTrue(g.tickUntil(() -> g.companion().getPendingAction() == null, 200));
            g.run("!click Build it"); // too late: the request is closed
            g.tick(60);
            assertEquals(0, count(g, Blocks.CHERRY_PLANKS));

            say(g, "build me a castle [ACT:build:castle]");
            awaitAction(g, "castle");
            g.tick(100);
            // castle is not a known blueprint, so no confirm screen opens and no build is recorded
            // for undo.
            assertEquals(null, g.minecraft().screen);
            assertTrue(g.run("/whispers undo_build").contains("[system] No build to undo."));

            // A bed in the footprint cannot be put back: she refuses without asking and tells why.
            g.run("!place 0 -60 6 minecraft:red_bed");
            // The bed at 0 -60 6 lies inside the cabin's footprint.
            say(g, "build a cabin [ACT:build:small_cabin]");
            awaitAction(g, "small_cabin");
            assertTrue(until(g, () -> g.companion().getPendingAction() == null, 400));
            // The blocked request must carry triggerType build_site_blocked and name the bed's
            // position in its text, so she can say why she refused.
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(r -> r.has("triggerType")
                    && r.get("triggerType").getAsString().equals("build_site_blocked")
                    && r.get("userContent").getAsString().contains("red bed at 0 -60 ")), 400), p.koa.chatRequests().toString());
            assertEquals(null, g.minecraft().screen);
            assertEquals(0, count(g, Blocks.CHERRY_PLANKS));
            // A bed is two blocks, so a count of 2 means it was left whole.
            assertEquals(2, count(g, Blocks.RED_BED));
        }
    }

    // ---- blueprint files ----

    @Test
    void blueprintFilesLoadAndOneBuilds(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // Files go under the run directory in config/koamc/blueprints, which reload_blueprints
            // reads.
            Path bp = dir.resolve("config/koamc/blueprints");
            Files.createDirectories(bp);
            NbtIo.writeCompressed(hutNbt(), bp.resolve("hut.nbt"));
            // The json sidecar shares the base name and sets the display name and floor level.
            Files.writeString(bp.resolve("hut.json"), "{\"displayName\": \"Little Hut\", \"floorLevel\": 0}");
            NbtIo.writeCompressed(schem(5, 2, 4), bp.resolve("porch.schem"));
            NbtIo.writeCompressed(litematic(), bp.resolve("shed.litematic"));
            Files.writeString(bp.resolve("shed.json"), "{\"displayName\": \"Garden Shed\", \"front\": \"south\"}");
            // 49 is one over the width limit, so the loader skips it and reports that it exceeds
            // the limit.
            NbtIo.writeCompressed(schem(49, 2, 4), bp.resolve("huge.schem")); // wider than 48: skipped

            List<String> said = g.run("/whispers reload_blueprints");
            // Hut, porch and shed load and huge is skipped, so the other three of the 6 were
            // already in the library.
            assertTrue(said.contains("[system] Blueprints reloaded: 6 available."), said.toString());
            assertTrue(said.stream().anyMatch(l -> l.contains("'huge' exceeds")), said.toString());
            // The .schem and .litematic keep their block states as written.
            BlockState stair = com.zallabex.building.BlueprintLibrary.get("porch").entries().stream()
                    .map(e -> e.state()).filter(s -> s.is(Blocks.OAK_STAIRS)).findFirst().orElseThrow();
            // The schem palette wrote the stair facing east, and it must read back unturned.
            assertEquals(Direction.EAST, stair.getValue(StairBlock.FACING));
            CompoundTag chestNbt = com.zallabex.building.BlueprintLibrary.get("porch").entries().stream()
                    .filter(e -> e.state().is(Blocks.CHEST)).findFirst().orElseThrow().nbt();
            // 10 is the NBT compound type id, so this is the list of item compounds, here the one
            // bread entry.
            assertEquals(1, chestNbt.getList("Items", 10).size(), String.valueOf(chestNbt));
            assertEquals("Garden Shed", com.zallabex.building.BlueprintLibrary.get("shed").displayName());
            // The shed sidecar names south as its front, which gives rotation 0.
            assertEquals(0, com.zallabex.building.BlueprintLibrary.get("shed").frontRotation());
            // Three entries, the ladder, the lantern and the chest; the air cell is left out.
            assertEquals(3, com.zallabex.building.BlueprintLibrary.get("shed").entries().size());
            assertEquals(1, com.zallabex.building.BlueprintLibrary.get("shed").entries().stream()
                    .filter(e -> e.state().is(Blocks.CHEST)).findFirst().orElseThrow().nbt().getList("Items", 10).size());

            // The hut's sidecar names no front: its door row (z=0) is its front, as in the other formats.
            say(g, "build the hut facing east [ACT:build:hut:facing=east]");
            // The hut shows its sidecar display name on the confirm screen.
            awaitConfirm(g, "hut:facing=east");
            assertTrue(g.run("!screen").contains("[screen] 'Build Little Hut?' (BuildConfirmScreen)"));
            g.run("!click Build it");
            // One chest and one slab mark the hut as finished.
            assertTrue(until(g, () -> count(g, Blocks.CHEST) == 1 && count(g, Blocks.OAK_SLAB) == 1, 200));
            // 9 planks are the full 3 by 3 floor.
            assertEquals(9, count(g, Blocks.OAK_PLANKS));
            // One clockwise step: south -> west, east -> south; halves, hinge and slab type stay.
            BlockState chest = g.level().getBlockState(find(g, Blocks.CHEST).get(0));
            // The chest was written facing south and is now facing west.
            assertEquals(Direction.WEST, chest.getValue(ChestBlock.FACING));
            ChestBlockEntity be = (ChestBlockEntity) g.level().getBlockEntity(find(g, Blocks.CHEST).get(0));
            // Slot 3 holding 5 bread comes from the chest nbt in the structure file.
            assertEquals(Items.BREAD, be.getItem(3).getItem());
            assertEquals(5, be.getItem(3).getCount());
            BlockState stairs = g.level().getBlockState(find(g, Blocks.OAK_STAIRS).get(0));
            // Stairs written facing east now face south, and the top half is kept.
            assertEquals(Direction.SOUTH, stairs.getValue(StairBlock.FACING));
            assertEquals(Half.TOP, stairs.getValue(StairBlock.HALF));
            assertEquals(SlabType.TOP, g.level().getBlockState(find(g, Blocks.OAK_SLAB).get(0)).getValue(SlabBlock.TYPE));
            for (BlockPos door : find(g, Blocks.OAK_DOOR)) {
                assertEquals(Direction.WEST, g.level().getBlockState(door).getValue(DoorBlock.FACING));
                // Both door halves turn to west and keep the right hinge.
                assertEquals(DoorHingeSide.RIGHT, g.level().getBlockState(door).getValue(DoorBlock.HINGE));
            }
            // The lower and upper halves make two door blocks.
            assertEquals(2, find(g, Blocks.OAK_DOOR).size());
        }
    }

    // ---- undo ----

    @Test
    void undoPutsTheGroundBackAndClearsTheSite(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            assertTrue(g.run("/whispers undo_build").contains("[system] No build to undo."));
            // The grass count before building is kept so undo can be checked against it.
            int grass = count(g, Blocks.GRASS_BLOCK);

            // With no facing given, the door lands 4 blocks ahead of the player (who looks south) and opens to her.
            say(g, "a cabin [ACT:build:small_cabin]");
            awaitConfirm(g, "small_cabin");
            g.run("!click Build it");
            assertTrue(until(g, () -> count(g, Blocks.CHERRY_DOOR) == 2, 200));
            // The lower door half at 0 -60 4 is the front row, 4 blocks ahead.
            assertTrue(g.level().getBlockState(new BlockPos(0, -60, 4)).is(Blocks.CHERRY_DOOR));
            // No plank lies nearer to the player than the door row.
            assertTrue(find(g, Blocks.CHERRY_PLANKS).stream().allMatch(pos -> pos.getZ() >= 4));
            // The guard reports the door as kept for being part of a site and counts one built
            // site.
            assertTrue(guard(g, "0 -60 4").contains("cherry_door at 0, -60, 4: kept (SITE)  [built sites: 1]"));

            assertTrue(g.run("/whispers undo_build").contains("[system] Build undone."));
            // Cherry planks, doors and cobblestone must all be gone after undo.
            assertEquals(0, count(g, Blocks.CHERRY_PLANKS) + count(g, Blocks.CHERRY_DOOR) + count(g, Blocks.COBBLESTONE));
            // The grass count equals the one taken before building, so the ground was put back.
            assertEquals(grass, count(g, Blocks.GRASS_BLOCK));
            // The site count drops to 0 and the block looked at may be mined again.
            assertTrue(g.run("/whispers guard").stream().anyMatch(l -> l.contains("she may mine it  [built sites: 0]")));
            assertTrue(g.run("/whispers undo_build").contains("[system] No build to undo."));
        }
    }

    // ---- guard and placed-block memory ----

    @Test
    void guardKeepsPlacedBlocksAndCraftedNeighbours(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // At y 300 there is only air, so no block is targeted.
            g.run("!look 0 300 3");
            assertTrue(g.run("/whispers guard").contains("[system] Look at a block first."));

            // Asked to mine planks, she takes the ones set by command and leaves the one the player placed.
            g.run("!place 2 -60 0 minecraft:oak_planks");
            g.run("/setblock -2 -60 0 minecraft:oak_planks");
            say(g, "mine planks [ACT:mine:planks]");
            awaitAction(g, "planks");
            // The mine action is given up to 600 ticks to finish.
            assertTrue(until(g, () -> g.companion().getPendingAction() == null, 600));
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream()
                    .anyMatch(e -> e.get("kind").getAsString().equals("mine_resolved")), 400), p.koa.eventLogs().toString());
            // The planks set by command were mined; the player-placed ones stay.
            assertTrue(g.level().getBlockState(new BlockPos(-2, -60, 0)).isAir());
            assertTrue(g.level().getBlockState(new BlockPos(2, -60, 0)).is(Blocks.OAK_PLANKS));
            assertTrue(guard(g, "2 -60 0").contains("oak_planks at 2, -60, 0: kept (PLACED)"));
            // A grass block beside the placed planks is not guarded.
            assertTrue(guard(g, "1 -61 0").contains("grass_block at 1, -61, 0: she may mine it"));
            // Breaking the placed planks makes the ground under them mineable again.
            g.run("!break 2 -60 0");
            assertTrue(guard(g, "2 -61 0").contains("grass_block at 2, -61, 0: she may mine it"));

            // A crafted block nobody placed by hand (set by command) still keeps its neighbours.
            g.run("/setblock 0 -61 2 minecraft:oak_planks");
            // The grass beside the planks set by command is kept as a neighbour of a crafted
            // block, while the planks themselves may be mined.
            assertTrue(guard(g, "0 -61 1").contains("grass_block at 0, -61, 1: kept (CRAFTED_NEIGHBOR)"));
            assertTrue(guard(g, "0 -61 2").contains("oak_planks at 0, -61, 2: she may mine it"));
        }
    }

    // ---- helpers ----

    private static void say(Game g, String words) {
        g.run("/whispers say " + words);
    }

    // Her reply has come back from the daemon with this action's parameter.
    private static void awaitAction(Game g, String param) {
        // Waits up to 200 ticks for a pending action whose param equals the given string exactly.
        assertTrue(g.tickUntil(() -> g.companion().getPendingAction() != null
                && param.equals(g.companion().getPendingAction().param()), 200), "no action " + param);
    }

    private static void awaitConfirm(Game g, String param) {
        awaitAction(g, param);
        // After the action appears, the confirm screen is given up to 400 ticks at full speed.
        assertTrue(until(g, () -> g.minecraft().screen instanceof BuildConfirmScreen, 400), "no confirm screen");
        assertInstanceOf(BuildConfirmScreen.class, g.minecraft().screen);
    }

    // Game ticks at full speed (no HTTP answer awaited) until cond holds or max ticks have run.
    private static boolean until(Game g, java.util.function.BooleanSupplier cond, int max) {
        // The condition is checked before each tick, so at most max ticks run, and none if it
        // already holds.
        for (int i = 0; i < max && !cond.getAsBoolean(); i++) {
            g.tick(1);
        }
        // The condition is checked once more after the loop, so one met on the last tick still
        // counts.
        return cond.getAsBoolean();
    }

    private static String guard(Game g, String xyz) {
        // The guard reports on the block being looked at, so the view is turned there first.
        g.run("!look " + xyz);
        // The lines are joined with newlines so one contains call can search all of them.
        return String.join("\n", g.run("/whispers guard"));
    }

    private static int count(Game g, Block block) {
        return find(g, block).size();
    }

    // Blocks of a kind within 20 blocks of the spawn, from y -64 to -40.
    private static List<BlockPos> find(Game g, Block block) {
        List<BlockPos> found = new ArrayList<>();
        // 41 by 25 by 41 positions, 42025 blocks per call; betweenClosed reuses its position, so
        // each match is copied with immutable.
        for (BlockPos pos : BlockPos.betweenClosed(-20, -64, -20, 20, -40, 20)) {
            if (g.level().getBlockState(pos).is(block)) {
                found.add(pos.immutable());
            }
        }
        return found;
    }

    // ---- blueprint files, in each format's real layout ----

    private static CompoundTag state(String name, String... props) {
        // Builds a block state compound: a Name, plus a Properties compound when properties are
        // given as alternating keys and values.
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        if (props.length > 0) {
            CompoundTag p = new CompoundTag();
            // props must hold an even number of entries, each key followed by its value.
            for (int i = 0; i < props.length; i += 2) {
                p.putString(props[i], props[i + 1]);
            }
            tag.put("Properties", p);
        }
        return tag;
    }

    private static ListTag ints(int... values) {
        // The structure format stores size and pos as int lists.
        ListTag list = new ListTag();
        for (int v : values) {
            list.add(IntTag.valueOf(v));
        }
        return list;
    }

    // Vanilla structure file: a 3x3 plank floor, a door in the front (z=0) row, a chest with bread, top stairs, a top slab.
    private static CompoundTag hutNbt() {
        CompoundTag root = new CompoundTag();
        root.putInt("DataVersion", 3955);
        // 3 by 3 by 3 in x, y and z.
        root.put("size", ints(3, 3, 3));
        ListTag palette = new ListTag();
        palette.add(state("minecraft:oak_planks"));
        palette.add(state("minecraft:oak_door", "facing", "south", "half", "lower", "hinge", "right", "open", "false", "powered", "false"));
        palette.add(state("minecraft:oak_door", "facing", "south", "half", "upper", "hinge", "right", "open", "false", "powered", "false"));
        palette.add(state("minecraft:chest", "facing", "south", "type", "single", "waterlogged", "false"));
        palette.add(state("minecraft:oak_stairs", "facing", "east", "half", "top", "shape", "straight", "waterlogged", "false"));
        palette.add(state("minecraft:oak_slab", "type", "top", "waterlogged", "false"));
        // Air is palette index 6, used for the cell at 1 1 1.
        palette.add(state("minecraft:air"));
        root.put("palette", palette);
        ListTag blocks = new ListTag();
        // Palette index 0, oak planks, fills y 0 for x and z from 0 to 2: the 9 planks counted
        // after building.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                blocks.add(block(x, 0, z, 0, null));
            }
        }
        // Door halves: the lower at y 1 and the upper at y 2, both in the z 0 front row.
        blocks.add(block(1, 1, 0, 1, null));
        blocks.add(block(1, 2, 0, 2, null));
        CompoundTag chest = new CompoundTag();
        ListTag items = new ListTag();
        // Holds 5 bread in chest slot 3.
        CompoundTag apples = new CompoundTag();
        apples.putByte("Slot", (byte) 3);
        apples.putString("id", "minecraft:bread");
        apples.putInt("count", 5);
        items.add(apples);
        chest.put("Items", items);
        chest.putString("id", "minecraft:chest");
        // Chest, palette index 3, at 0 1 2, with its items as the block's nbt.
        blocks.add(block(0, 1, 2, 3, chest));
        // Stairs at 2 1 2, and a slab at 0 2 2.
        blocks.add(block(2, 1, 2, 4, null));
        blocks.add(block(0, 2, 2, 5, null));
        blocks.add(block(1, 1, 1, 6, null));
        root.put("blocks", blocks);
        root.put("entities", new ListTag());
        return root;
    }

    /**
     * nbt is optional; when it is null the nbt key is left out.
     */
    private static CompoundTag block(int x, int y, int z, int state, CompoundTag nbt) {
        CompoundTag b = new CompoundTag();
        b.put("pos", ints(x, y, z));
        b.putInt("state", state);
        if (nbt != null) {
            b.put("nbt", nbt);
        }
        return b;
    }

    // Sponge schematic v3: a w x h x l box: a cobblestone floor, on it an east-facing stair and a chest with bread.
    private static CompoundTag schem(int w, int h, int l) {
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:cobblestone", 1);
        palette.putInt("minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", 2);
        palette.putInt("minecraft:chest[facing=north,type=single,waterlogged=false]", 3);
        // One byte per cell, x varying fastest, then z, then y: index = x + z*w + y*w*l.
        byte[] data = new byte[w * h * l];
        for (int i = 0; i < data.length; i++) {
            int y = i / (w * l);
            // Layer y 0 is all cobblestone. At y 1, index w*l+1 is the stair at x 1 and w*l+2 is
            // the chest at x 2, and every other cell is air. Example for 5 by 2 by 4: indices 0 to
            // 19 are floor, 21 is the stair and 22 is the chest.
            data[i] = (byte) (y == 0 ? 1 : i == w * l + 1 ? 2 : i == w * l + 2 ? 3 : 0);
        }
        // v3 keeps a block entity's own data under "Data", beside its Pos and Id.
        CompoundTag bread = new CompoundTag();
        bread.putByte("Slot", (byte) 0);
        bread.putString("id", "minecraft:bread");
        bread.putInt("count", 2);
        ListTag items = new ListTag();
        items.add(bread);
        CompoundTag chestData = new CompoundTag();
        chestData.put("Items", items);
        CompoundTag chest = new CompoundTag();
        // Pos 2 1 0 is the chest cell, index w*l+2.
        chest.put("Pos", new IntArrayTag(new int[] {2, 1, 0}));
        chest.putString("Id", "minecraft:chest");
        chest.put("Data", chestData);
        ListTag blockEntities = new ListTag();
        blockEntities.add(chest);
        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", palette);
        blocks.put("Data", new ByteArrayTag(data));
        blocks.put("BlockEntities", blockEntities);
        CompoundTag s = new CompoundTag();
        s.putInt("Version", 3);
        s.putInt("DataVersion", 3955);
        s.putShort("Width", (short) w);
        s.putShort("Height", (short) h);
        s.putShort("Length", (short) l);
        s.put("Offset", new IntArrayTag(new int[] {0, 0, 0}));
        s.put("Blocks", blocks);
        CompoundTag root = new CompoundTag();
        // The v3 layout nests everything under a Schematic compound.
        root.put("Schematic", s);
        return root;
    }

    // Litematica v6: one 2x2x1 region (negative x size) holding a ladder, a lantern and a chest with bread, 2 bits an entry.
    private static CompoundTag litematic() {
        ListTag palette = new ListTag();
        palette.add(state("minecraft:air"));
        palette.add(state("minecraft:ladder", "facing", "north"));
        palette.add(state("minecraft:lantern"));
        palette.add(state("minecraft:chest", "facing", "west", "type", "single", "waterlogged", "false"));
        int[] cells = {1, 2, 0, 3}; // index = x + z*2 + y*2*1 over the 2x2x1 box
        long packed = 0;
        for (int i = 0; i < cells.length; i++) {
            // Each cell takes 2 bits, so the four cells fill the low 8 bits: 1 + (2 << 2) + (0 <<
            // 4) + (3 << 6) = 201.
            packed |= (long) cells[i] << (i * 2);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", xyz(1, 0, 0));
        // A negative x size makes the region run toward lower x from Position, here from x 1 down
        // to x 0.
        region.put("Size", xyz(-2, 2, 1));
        region.put("BlockStatePalette", palette);
        region.put("BlockStates", new LongArrayTag(new long[] {packed}));
        // The chest's block entity, at its place from the region's min corner, holds a bread.
        CompoundTag chest = xyz(1, 1, 0);
        CompoundTag bread = new CompoundTag();
        bread.putString("id", "minecraft:bread");
        bread.putInt("count", 1);
        ListTag items = new ListTag();
        items.add(bread);
        chest.put("Items", items);
        ListTag tiles = new ListTag();
        tiles.add(chest);
        region.put("TileEntities", tiles);
        region.put("Entities", new ListTag());
        CompoundTag regions = new CompoundTag();
        regions.put("Shed", region);
        CompoundTag meta = new CompoundTag();
        meta.putString("Name", "Shed");
        // EnclosingSize gives the whole 2 by 2 by 1 box with positive sizes.
        meta.put("EnclosingSize", xyz(2, 2, 1));
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 6);
        root.putInt("MinecraftDataVersion", 3955);
        root.put("Metadata", meta);
        root.put("Regions", regions);
        return root;
    }

    private static CompoundTag xyz(int x, int y, int z) {
        // Positions in this format are compounds with separate x, y and z ints.
        CompoundTag t = new CompoundTag();
        t.putInt("x", x);
        t.putInt("y", y);
        t.putInt("z", z);
        return t;
    }
}
