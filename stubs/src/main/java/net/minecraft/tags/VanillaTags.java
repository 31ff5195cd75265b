// Stand-in for Minecraft's vanilla tag data (data/minecraft/tags): binds the members of the vanilla tags the jobs read.
package net.minecraft.tags;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Each tag bound here holds only the members listed, far fewer than vanilla's tag files give.
 */
public final class VanillaTags {
    private VanillaTags() {
    }

    // Called once from BuiltInRegistries.bootStrap, after the vanilla constants are registered.
    public static void bind() {
        // Blocks
        bind(BuiltInRegistries.BLOCK, BlockTags.SMALL_FLOWERS, List.of(Blocks.DANDELION, Blocks.POPPY, Blocks.CORNFLOWER));
        // Bound to the same three blocks as SMALL_FLOWERS, whereas vanilla's flowers tag also
        // takes in tall flowers such as sunflower.
        bind(BuiltInRegistries.BLOCK, BlockTags.FLOWERS, List.of(Blocks.DANDELION, Blocks.POPPY, Blocks.CORNFLOWER));

        // Trees, stone and soil, and the tools that dig them (mine, gather, tunnelling).
        bind(BuiltInRegistries.BLOCK, BlockTags.LOGS, List.of(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.CHERRY_LOG));
        bind(BuiltInRegistries.BLOCK, BlockTags.LEAVES, List.of(Blocks.OAK_LEAVES));
        bind(BuiltInRegistries.BLOCK, BlockTags.PLANKS, List.of(Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.CHERRY_PLANKS));
        bind(BuiltInRegistries.BLOCK, BlockTags.BASE_STONE_OVERWORLD, List.of(Blocks.STONE, Blocks.TUFF));
        bind(BuiltInRegistries.BLOCK, BlockTags.BASE_STONE_NETHER, List.of(Blocks.NETHERRACK));
        bind(BuiltInRegistries.BLOCK, BlockTags.DIRT, List.of(Blocks.DIRT, Blocks.GRASS_BLOCK));
        bind(BuiltInRegistries.BLOCK, BlockTags.MINEABLE_WITH_PICKAXE, List.of(Blocks.STONE, Blocks.COBBLESTONE, Blocks.IRON_ORE,
                Blocks.COAL_ORE, Blocks.DIAMOND_ORE, Blocks.OBSIDIAN, Blocks.TUFF, Blocks.CALCITE, Blocks.NETHERRACK, Blocks.SMOOTH_STONE,
                Blocks.STONE_BRICKS));
        // The blocks a pickaxe tier is too low to drop.
        bind(BuiltInRegistries.BLOCK, BlockTags.INCORRECT_FOR_WOODEN_TOOL, List.of(Blocks.IRON_ORE, Blocks.DIAMOND_ORE, Blocks.OBSIDIAN));
        bind(BuiltInRegistries.BLOCK, BlockTags.INCORRECT_FOR_GOLD_TOOL, List.of(Blocks.IRON_ORE, Blocks.DIAMOND_ORE, Blocks.OBSIDIAN));
        bind(BuiltInRegistries.BLOCK, BlockTags.INCORRECT_FOR_STONE_TOOL, List.of(Blocks.DIAMOND_ORE, Blocks.OBSIDIAN));
        bind(BuiltInRegistries.BLOCK, BlockTags.INCORRECT_FOR_IRON_TOOL, List.of(Blocks.OBSIDIAN));
        bind(BuiltInRegistries.BLOCK, BlockTags.MINEABLE_WITH_AXE, List.of(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.CHERRY_LOG,
                Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.CHERRY_PLANKS, Blocks.CRAFTING_TABLE));

        // Crafted blocks the build guard and the build planner know.
        bind(BuiltInRegistries.BLOCK, BlockTags.DOORS, List.of(Blocks.CHERRY_DOOR, Blocks.OAK_DOOR));
        bind(BuiltInRegistries.BLOCK, BlockTags.STAIRS, List.of(Blocks.OAK_STAIRS));
        bind(BuiltInRegistries.BLOCK, BlockTags.SLABS, List.of(Blocks.OAK_SLAB, Blocks.CHERRY_SLAB));
        bind(BuiltInRegistries.BLOCK, BlockTags.FENCES, List.of(Blocks.OAK_FENCE, Blocks.SPRUCE_FENCE));
        bind(BuiltInRegistries.BLOCK, BlockTags.BEDS, List.of(Blocks.RED_BED));
        bind(BuiltInRegistries.BLOCK, BlockTags.WOOL, List.of(Blocks.RED_WOOL, Blocks.YELLOW_WOOL, Blocks.PINK_WOOL,
                Blocks.GREEN_WOOL, Blocks.BLACK_WOOL));
        bind(BuiltInRegistries.BLOCK, net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES, List.of(Blocks.GLASS_PANE));

        // Entity types (the undead a healing splash harms)
        bind(BuiltInRegistries.ENTITY_TYPE, EntityTypeTags.UNDEAD,
                List.<net.minecraft.world.entity.EntityType<?>>of(net.minecraft.world.entity.EntityType.ZOMBIE,
                        net.minecraft.world.entity.EntityType.SKELETON, net.minecraft.world.entity.EntityType.WITHER_SKELETON));

        // Fluids
        bind(BuiltInRegistries.FLUID, FluidTags.WATER, List.of(Fluids.WATER));
    }

    private static <T> void bind(Registry<T> registry, TagKey<T> tag, Collection<? extends T> members) {
        ((MappedRegistry<T>) registry).bindTag(tag, members);
    }
}
