// Stand-in for Minecraft's Blocks: the vanilla block constants the mod names, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;

/**
 * Many entries are plain Block where Minecraft uses a dedicated class: torches, rails, buttons,
 * pressure plates, fences, flowers, logs, glass pane, chain, vine, lever and redstone parts have
 * no state properties or behaviour of their own here, and sand and gravel do not fall.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().air().replaceable()));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    /**
     * A plain block that always drops dirt, unlike Minecraft's GrassBlock, which spreads and drops
     * itself with Silk Touch.
     */
    public static final Block GRASS_BLOCK = register("grass_block", dropping("dirt", BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER).strength(0.4F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.6F)));
    public static final Block CALCITE = register("calcite", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(0.75F)));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_GRAY).strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(2.0F, 3.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F)));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(2.0F)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block CHERRY_SLAB = register("cherry_slab", new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(2.0F, 3.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).noOcclusion()));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F).noOcclusion()));
    public static final Block CHERRY_DOOR = register("cherry_door", new DoorBlock(BlockSetType.CHERRY, BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(3.0F).noOcclusion()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(2.0F, 6.0F)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).noOcclusion()));
    public static final Block FLOWER_POT = register("flower_pot", new Block(BlockBehaviour.Properties.of().instabreak().noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block CHAIN = register("chain", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block LANTERN = register("lantern", new LanternBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F).noOcclusion()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F).noOcclusion()));
    public static final Block LADDER = register("ladder", new LadderBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion()));
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().strength(0.2F)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollission()));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WALL_TORCH = register("wall_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block REPEATER = register("repeater", new Block(BlockBehaviour.Properties.of().instabreak().noOcclusion()));
    public static final Block COMPARATOR = register("comparator", new Block(BlockBehaviour.Properties.of().instabreak().noOcclusion()));
    public static final Block LEVER = register("lever", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block RAIL = register("rail", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.7F)));
    public static final Block POWERED_RAIL = register("powered_rail", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.7F)));
    public static final Block DETECTOR_RAIL = register("detector_rail", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.7F)));
    public static final Block ACTIVATOR_RAIL = register("activator_rail", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.7F)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).noCollission().strength(0.5F)));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).noCollission().strength(0.5F)));
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).noCollission().strength(0.5F)));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).noCollission().strength(0.5F)));
    public static final Block STONE_BUTTON = register("stone_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block OAK_BUTTON = register("oak_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block SPRUCE_BUTTON = register("spruce_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block BIRCH_BUTTON = register("birch_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block JUNGLE_BUTTON = register("jungle_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block ACACIA_BUTTON = register("acacia_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block CHERRY_BUTTON = register("cherry_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block DARK_OAK_BUTTON = register("dark_oak_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block MANGROVE_BUTTON = register("mangrove_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block BAMBOO_BUTTON = register("bamboo_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block CRIMSON_BUTTON = register("crimson_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block WARPED_BUTTON = register("warped_button", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    /**
     * Every carpet and wool here takes MapColor.WOOL, where Minecraft gives each its own dye
     * colour.
     */
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block ORANGE_CARPET = register("orange_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block MAGENTA_CARPET = register("magenta_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block LIGHT_BLUE_CARPET = register("light_blue_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F)));
    public static final Block YELLOW_CARPET = register("yellow_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block LIME_CARPET = register("lime_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block PINK_WOOL = register("pink_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F)));
    public static final Block PINK_CARPET = register("pink_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block GRAY_CARPET = register("gray_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block LIGHT_GRAY_CARPET = register("light_gray_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block CYAN_CARPET = register("cyan_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block PURPLE_CARPET = register("purple_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block BLUE_CARPET = register("blue_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block BROWN_CARPET = register("brown_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block GREEN_WOOL = register("green_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F)));
    public static final Block GREEN_CARPET = register("green_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block RED_WOOL = register("red_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F)));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.2F).noOcclusion()));
    public static final Block RED_CARPET = register("red_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block BLACK_WOOL = register("black_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F)));
    public static final Block BLACK_CARPET = register("black_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.1F)));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block CARROTS = register("carrots", new CarrotBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block POTATOES = register("potatoes", new PotatoBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));

    public static final Block FARMLAND = register("farmland", new FarmBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.6F)));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F)));
    public static final Block DANDELION = register("dandelion", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block POPPY = register("poppy", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block CORNFLOWER = register("cornflower", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));

    // Mining and gathering: stone, ores, a tree, sand.
    public static final Block STONE = register("stone", dropping("cobblestone", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block IRON_ORE = register("iron_ore", dropping("raw_iron", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F)));
    public static final Block COAL_ORE = register("coal_ore", dropping("coal", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", dropping("diamond", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F)));
    /**
     * Minecraft drops obsidian only when mined with a diamond pickaxe or better; these properties
     * set no such requirement.
     */
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(50.0F, 1200.0F)));
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()));
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F)));

    // Building: blocks blueprints name with their states (stairs, a second door, a chest with items).
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));

    // A block whose loot is another item (the stand-in's loot table), found by id when it breaks, once items exist.
    private static Block dropping(String itemId, BlockBehaviour.Properties properties) {
        return new Block(properties) {
            @Override
            protected java.util.List<net.minecraft.world.item.ItemStack> getLoot(net.minecraft.world.level.block.state.BlockState state,
                                                                                net.minecraft.world.item.ItemStack tool) {
                return java.util.List.of(new net.minecraft.world.item.ItemStack(
                        BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(itemId))));
            }
        };
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
