package com.zallabex.building;

import com.zallabex.ZallaBex;
import com.zallabex.ai.actions.HumanMarkerDetector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * What a build zone already holds, measured before anything is blanked.
 *
 * <p>Amounts rather than positions: the player reads <em>"oak planks x11"</em>,
 * not a thousand coordinates. The scan is spread over several calls to
 * {@link #advance()}, so a large plot is not surveyed all at once.
 */
public final class FootprintSurvey {

    /** Positions surveyed per call to {@link #advance()}. */
    private static final int BLOCKS_PER_TICK = 4096;

    /** Blockers named explicitly rather than as a count. */
    private static final int MAX_BLOCKERS_REPORTED = 5;

    /** Most blockers kept for the report; the rest are only counted. */
    private static final int MAX_BLOCKERS_KEPT = 32;

    /** Blocks whose removal destroys something that cannot simply be rebuilt. */
    private static final Set<String> IRREPLACEABLE_IDS = Set.of(
            "ender_chest", "spawner", "trial_spawner", "vault", "beacon", "conduit",
            "respawn_anchor", "lodestone", "end_portal", "end_portal_frame",
            "end_gateway", "nether_portal", "bedrock", "barrier", "light",
            "structure_void", "command_block", "chain_command_block",
            "repeating_command_block", "structure_block", "jigsaw");

    /**
     * Resolved from the block registry on first use. Suffix matches pick up the
     * colour-specific ones, so every bed and shulker box counts whatever its colour.
     */
    @Nullable
    private static Set<Block> irreplaceableBlocks = null;

    /**
     * The first call walks the whole block registry; every later call returns the cached set.
     */
    private static Set<Block> irreplaceableBlocks() {
        Set<Block> resolved = irreplaceableBlocks;
        if (resolved != null) {
            return resolved;
        }
        Set<Block> built = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            String path = BuiltInRegistries.BLOCK
                    .getKey(block).getPath();
            // Any id ending in "_bed" or "_shulker_box" matches, so "red_bed" is included without
            // being listed.
            if (IRREPLACEABLE_IDS.contains(path)
                    || path.endsWith("_bed") || path.endsWith("_shulker_box")) {
                built.add(block);
            }
        }
        // The field is written only after the loop, so it never holds a half-filled set.
        irreplaceableBlocks = built;
        return built;
    }

    /** How many kinds a survey lists itself before summing up the rest. */
    private static final int MAX_LISTED = 8;

    /** A block that cannot be swept aside, where it is and why. */
    public record Blocker(BlockPos pos, String what) {}

    /** One kind of player-made block found in the zone, and how many there are. */
    private static final class Tally {
        final Block block;
        final boolean stateful;
        int count;

        Tally(Block block, boolean stateful) {
            this.block = block;
            this.stateful = stateful;
        }
    }

    private final ServerLevel level;
    private final int total;
    /**
     * Maps an index from 0 to total - 1 to a position; each index is asked for once, in order.
     */
    private final IntFunction<BlockPos> positionAt;

    /** Tallies in the order each kind was first seen. */
    private final Map<Block, Tally> tallies = new LinkedHashMap<>();
    private final List<Blocker> blockers = new ArrayList<>();
    private int cursor = 0;
    private int blockerCount = 0;

    public FootprintSurvey(ServerLevel level, int total,
                           IntFunction<BlockPos> positionAt) {
        this.level = level;
        this.total = total;
        this.positionAt = positionAt;
    }

    /** Surveys one batch of positions. Returns true once the whole zone is counted. */
    public boolean advance() {
        int budget = BLOCKS_PER_TICK;
        // Air and skipped halves still use up the budget, so one call reads at most 4096
        // positions: a 10,000-position zone finishes on the third call (4096 + 4096 + 1808).
        while (cursor < total && budget-- > 0) {
            BlockPos pos = positionAt.apply(cursor++);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || isSecondHalf(state)) {
                continue;
            }
            // Checked before the tally filter, so an irreplaceable block without a block entity
            // still blocks even when it is not tallied.
            String reason = blockerReason(pos, state);
            if (reason != null) {
                // Every blocker is counted, but only the first 32 are kept; the report uses the
                // count for the rest.
                blockerCount++;
                if (blockers.size() < MAX_BLOCKERS_KEPT) {
                    blockers.add(new Blocker(pos, reason));
                }
            }
            boolean stateful = state.hasBlockEntity();
            if (!stateful && !HumanMarkerDetector.isMarker(state)) {
                continue;
            }
            Block block = state.getBlock();
            // A kind's stateful flag comes from its first instance; later ones only raise the
            // count.
            tallies.computeIfAbsent(block, b -> new Tally(b, stateful)).count++;
        }
        if (cursor < total) {
            return false;
        }
        ZallaBex.LOGGER.info(
                "[Build] surveyed {} positions — {} kinds of player-made block, {} blockers",
                total, tallies.size(), blockerCount);
        return true;
    }

    /** True when no player-made block was found in the zone. */
    public boolean isEmpty() {
        // Blockers are tracked apart from tallies, so this can be true while hasBlockers() is also
        // true.
        return tallies.isEmpty();
    }

    /** True when at least one block in the zone cannot be swept aside. */
    public boolean hasBlockers() {
        return blockerCount > 0;
    }

    /**
     * Up to {@code MAX_BLOCKERS_REPORTED} blockers named with coordinates, then a
     * count of the rest.
     */
    public String blockerReport() {
        StringBuilder sb = new StringBuilder();
        int listed = Math.min(blockers.size(), MAX_BLOCKERS_REPORTED);
        for (int i = 0; i < listed; i++) {
            if (i > 0) {
                sb.append("; ");
            }
            Blocker b = blockers.get(i);
            sb.append(b.what()).append(" at ")
              .append(b.pos().getX()).append(' ')
              .append(b.pos().getY()).append(' ')
              .append(b.pos().getZ());
        }
        // Uses the full count, not the kept list, so blockers beyond the 32 kept still show: 40
        // blockers read as five named and "and 35 more".
        if (blockerCount > listed) {
            sb.append("; and ").append(blockerCount - listed).append(" more");
        }
        return sb.toString();
    }

    /** Why {@code state} cannot be swept aside, or null when it can. */
    @Nullable
    private String blockerReason(BlockPos pos, BlockState state) {
        // Checked first, so an irreplaceable block blocks even when it holds nothing.
        if (irreplaceableBlocks().contains(state.getBlock())) {
            return plainName(state);
        }
        if (!state.hasBlockEntity()) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // When no block entity is found at the position, the block is treated as sweepable.
        if (be == null) {
            return null;
        }
        String name = plainName(state);
        // An empty container is not a blocker; a filled one reports its summed stack counts.
        if (be instanceof Container container && !container.isEmpty()) {
            return name + " holding " + countItems(container) + " items";
        }
        if (be instanceof CampfireBlockEntity campfire) {
            for (ItemStack stack : campfire.getItems()) {
                if (!stack.isEmpty()) {
                    return name + " with food cooking on it";
                }
            }
            return null;
        }
        if (be instanceof BeehiveBlockEntity hive
                && !hive.isEmpty()) {
            return name + " with " + hive.getOccupantCount() + " bees inside";
        }
        return null;
    }

    /** A block's path as words. */
    private static String plainName(BlockState state) {
        // The namespace is dropped: "minecraft:oak_planks" reads "oak planks".
        return BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).getPath().replace('_', ' ');
    }

    private static int countItems(Container container) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Sums stack sizes, not occupied slots: two stacks of 64 give 128.
            total += container.getItem(slot).getCount();
        }
        return total;
    }

    /**
     * The survey rendered for the confirmation screen: stateful blocks first, then
     * most numerous, then by description id. Each line carries its own count.
     */
    public List<Component> demolishLines() {
        List<Tally> sorted = new ArrayList<>(tallies.values());
        // false sorts before true, so stateful kinds come first; the negated count puts larger
        // counts earlier; the description id fixes the order of ties.
        sorted.sort(Comparator.comparing((Tally t) -> !t.stateful)
                .thenComparing(t -> -t.count)
                .thenComparing(t -> t.block.getDescriptionId()));

        List<Component> lines = new ArrayList<>();
        int listed = Math.min(sorted.size(), MAX_LISTED);
        for (int i = 0; i < listed; i++) {
            Tally t = sorted.get(i);
            MutableComponent line = t.block.getName();
            // A single block shows only its name, with no " x1".
            if (t.count > 1) {
                line.append(Component.literal(" x" + t.count));
            }
            lines.add(line);
        }
        // With 11 kinds, eight are listed and the last line reports 3 more.
        int hidden = sorted.size() - listed;
        if (hidden > 0) {
            lines.add(Component.translatable("zallabex.build_confirm.more", hidden));
        }
        return List.copyOf(lines);
    }

    /** The upper half of a door or the foot of a bed is skipped so the block counts once. */
    private static boolean isSecondHalf(BlockState state) {
        // Applies to any block with the double-block-half property, not only doors.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                   == DoubleBlockHalf.UPPER) {
            return true;
        }
        return state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART)
                   == BedPart.FOOT;
    }
}
