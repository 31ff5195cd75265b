/*
 * Keeps a fixed table of small pixel-art patterns and turns a requested name into a grid and a
 * block palette. Callers first normalise the raw name with resolveName, then fetch the grid and
 * the block map separately with the same key. Both lookups return null for an unknown name, so a
 * caller checks both before building.
 */
package com.zallabex.ai.actions;

import java.util.Locale;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The pixel-art patterns BuildPatternGoal can put up. Each grid is rectangular, row 0 is the top
 * layer, 0 leaves the cell empty and any other value indexes the pattern's block map.
 */
public final class PatternBlueprints {

    /** Built when the action names no pattern. */
    public static final String DEFAULT_PATTERN = "heart";

    /**
     * Index 0 of blocks is null to match the empty cell value, so a cell holding v uses blocks[v];
     * every grid value must stay below blocks.length.
     */
    private record Pattern(int[][] grid, BlockState[] blocks) {}

    /**
     * Keyed by the normalised name. The getters return these same arrays, so callers must only
     * read them.
     */
    private static final Map<String, Pattern> PATTERNS = Map.of(
            "heart", new Pattern(new int[][] {
                    {0, 1, 0, 1, 0},
                    {1, 1, 1, 1, 1},
                    {1, 1, 1, 1, 1},
                    {0, 1, 1, 1, 0},
                    {0, 0, 1, 0, 0},
            }, new BlockState[] {null, Blocks.RED_WOOL.defaultBlockState()}),
            "smiley", new Pattern(new int[][] {
                    {1, 1, 1, 1, 1},
                    {1, 2, 1, 2, 1},
                    {1, 1, 1, 1, 1},
                    {2, 1, 1, 1, 2},
                    {1, 2, 2, 2, 1},
            }, new BlockState[] {null, Blocks.YELLOW_WOOL.defaultBlockState(), Blocks.BLACK_WOOL.defaultBlockState()}),
            "flower", new Pattern(new int[][] {
                    {0, 1, 0},
                    {1, 2, 1},
                    {0, 1, 0},
                    {0, 3, 0},
                    {0, 3, 0},
            }, new BlockState[] {null, Blocks.PINK_WOOL.defaultBlockState(), Blocks.YELLOW_WOOL.defaultBlockState(),
                    Blocks.GREEN_WOOL.defaultBlockState()}));

    private PatternBlueprints() {}

    /** The pattern name to build: lower case with spaces and dashes as underscores, the default when blank. */
    public static String resolveName(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_PATTERN;
        // Example: " Smiley-Face " becomes "smiley_face". trim runs before the replacements, so
        // outer spaces are dropped rather than turned into underscores.
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /** The pattern's grid, or null when no pattern has that name. */
    @Nullable
    public static int[][] getBlueprint(String name) {
        Pattern p = PATTERNS.get(name);
        return p != null ? p.grid() : null;
    }

    /** The pattern's block states indexed by cell value, or null when no pattern has that name. */
    @Nullable
    public static BlockState[] getBlockMap(String name) {
        Pattern p = PATTERNS.get(name);
        return p != null ? p.blocks() : null;
    }
}
