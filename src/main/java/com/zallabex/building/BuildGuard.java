package com.zallabex.building;

import com.zallabex.ZallaBex;
import com.zallabex.ai.actions.HumanMarkerDetector;
import com.zallabex.companion.CompanionLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which blocks must be left alone: blocks inside built sites, placed
 * blocks (or blocks under a placed one), and blocks next to a crafted block.
 *
 * <p>Single checks go through {@link #refuses} or {@link #check}; many checks
 * against the same dimension can share one {@link #at} snapshot.
 */
public final class BuildGuard {

    private BuildGuard() {}

    public enum Reason {
        /** Inside a built site. */
        SITE,
        /** The block, or the block above it, was placed. */
        PLACED,
        /** Next to a crafted block. */
        CRAFTED_NEIGHBOR
    }

    /** Block tags whose blocks count as crafted. */
    private static final List<TagKey<Block>> CRAFTED_TAGS = List.of(
            BlockTags.PLANKS,
            BlockTags.STAIRS, BlockTags.SLABS, BlockTags.WALLS,
            BlockTags.FENCES, BlockTags.FENCE_GATES,
            BlockTags.DOORS, BlockTags.TRAPDOORS,
            BlockTags.BEDS, BlockTags.WOOL, BlockTags.WOOL_CARPETS,
            BlockTags.BUTTONS, BlockTags.PRESSURE_PLATES, BlockTags.RAILS,
            BlockTags.CANDLES, BlockTags.BANNERS, BlockTags.ALL_SIGNS,
            Tags.Blocks.GLASS_BLOCKS, Tags.Blocks.GLASS_PANES);

    /**
     * Snapshot the built sites of the level's dimension, so many positions can
     * be checked without re-reading the ledger each time.
     */
    public static Scope at(ServerLevel level) {
        // The ledger is read once; sites recorded after this call are not seen by the returned
        // Scope.
        return new Scope(level, CompanionLedger.get(level.getServer())
                .builtSitesIn(level.dimension().location()));
    }

    /** Whether leaving {@code pos} is off-limits, and if so why. */
    @Nullable
    public static Reason check(ServerLevel level, BlockPos pos) {
        // Builds a fresh snapshot on every call; for many positions in one dimension, reuse at().
        return at(level).check(pos);
    }

    /** Whether {@code pos} must be left alone; logs the refusal with {@code who}. */
    public static boolean refuses(ServerLevel level, BlockPos pos, String who) {
        Reason reason = check(level, pos);
        if (reason == null) return false;
        // Logs the block currently at pos, not what was placed there.
        ZallaBex.LOGGER.info("[BuildGuard] {} leaves {} at {} ({})",
                who, BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()), pos, reason);
        return true;
    }

    /** Guard checks against a fixed set of sites for one dimension. */
    public static final class Scope {
        private final ServerLevel level;
        private final List<SiteBox> sites;

        private Scope(ServerLevel level, List<SiteBox> sites) {
            this.level = level;
            this.sites = sites;
        }

        /** Whether leaving {@code pos} is off-limits, and if so why. */
        @Nullable
        public Reason check(BlockPos pos) {
            // Sites are checked first, so SITE takes precedence over PLACED and CRAFTED_NEIGHBOR.
            for (SiteBox site : sites) {
                if (site.guards(pos.getX(), pos.getY(), pos.getZ())) return Reason.SITE;
            }
            // A placed block, or the block supporting one, counts as placed.
            if (PlacedBlocks.isPlaced(level, pos) || PlacedBlocks.isPlaced(level, pos.above())) return Reason.PLACED;
            // Only the six face neighbours are probed, not diagonals; the first crafted one
            // decides.
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (Direction dir : Direction.values()) {
                probe.setWithOffset(pos, dir);
                if (isCrafted(level.getBlockState(probe))) return Reason.CRAFTED_NEIGHBOR;
            }
            return null;
        }
    }

    /** Whether {@code state} counts as crafted: a block entity, a crafted tag, or a human marker. */
    private static boolean isCrafted(BlockState state) {
        // Air never counts as crafted.
        if (state.isAir()) return false;
        if (state.hasBlockEntity()) return true;  // containers and other block entities
        for (TagKey<Block> tag : CRAFTED_TAGS) {
            if (state.is(tag)) return true;
        }
        // Checked last, after block entities and tags.
        if (HumanMarkerDetector.isMarker(state)) return true;
        return false;
    }

}
