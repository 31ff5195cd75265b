package com.zallabex.building;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Chunk-retained memory of which blocks were placed by a player.
 *
 * <p>Each player placement is recorded as one packed int per block (see
 * {@link PlacedKey#pack}) in a set attached to the chunk, saved as a single
 * {@code int[]}. Breaking a block forgets it again.
 */
public final class PlacedBlocks {

    private PlacedBlocks() {}

    public static final DeferredRegister<AttachmentType<?>>
            ATTACHMENT_TYPES = DeferredRegister.create(
                    NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                    "zallabex");

    /** Packed per {@link PlacedKey}, stored as an int array; an empty set is not saved. */
    public static final Supplier<AttachmentType<IntOpenHashSet>> PLACED =
            ATTACHMENT_TYPES.register("placed_blocks", () -> AttachmentType
                    .<IntOpenHashSet>builder(() -> new IntOpenHashSet())
                    .serialize(new IAttachmentSerializer<IntArrayTag, IntOpenHashSet>() {
                        @Override
                        public IntOpenHashSet read(
                                IAttachmentHolder holder,
                                IntArrayTag tag,
                                HolderLookup.Provider provider) {
                            // Rebuilds the set from the saved ints; repeated values collapse into
                            // one entry.
                            return new IntOpenHashSet(tag.getAsIntArray());
                        }

                        @Override
                        @Nullable
                        public IntArrayTag write(
                                IntOpenHashSet set,
                                HolderLookup.Provider provider) {
                            // Null means nothing is written, so a chunk whose marks were all
                            // removed saves no array.
                            return set.isEmpty() ? null
                                    : new IntArrayTag(set.toIntArray());
                        }
                    })
                    .build());

    /**
     * True when this position was put down by a player. Reads without forcing a chunk
     * to load; an unloaded chunk answers false.
     */
    public static boolean isPlaced(ServerLevel level,
                                   BlockPos pos) {
        // Shifting by 4 gives chunk coordinates, rounding down for negatives: x = -1 lies in chunk
        // -1.
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        // Reading existing data never creates an empty set on the chunk.
        IntOpenHashSet set =
                chunk.getExistingDataOrNull(PLACED.get());
        return set != null && set.contains(PlacedKey.pack(pos.getX(), pos.getY(), pos.getZ()));
    }

    public static void mark(ServerLevel level,
                            BlockPos pos) {
        // Unlike isPlaced and unmark, this may load the chunk, and getData creates the set on
        // first use.
        LevelChunk chunk = level.getChunkAt(pos);
        // add is true only for a new key, so re-marking a position does not flag the chunk for
        // saving.
        if (chunk.getData(PLACED.get()).add(
                PlacedKey.pack(pos.getX(), pos.getY(), pos.getZ()))) {
            chunk.setUnsaved(true);
        }
    }

    /** Forgets a block that is no longer there. */
    private static void unmark(ServerLevel level,
                               BlockPos pos) {
        // Only chunks that are already loaded are touched.
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return;
        }
        IntOpenHashSet set =
                chunk.getExistingDataOrNull(PLACED.get());
        if (set != null && set.remove(PlacedKey.pack(pos.getX(), pos.getY(), pos.getZ()))) {
            chunk.setUnsaved(true);
        }
    }

    /**
     * Records player placements. A multi-block placement marks every position in its
     * snapshot list; a single placement marks the event's position.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // At lowest priority every other handler has already had the chance to cancel, and
        // cancelled events are not delivered here, so they are never recorded.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Blocks put down by entities other than players are not recorded.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        // Tested first because a multi-place event is also an EntityPlaceEvent; each replaced
        // position is marked.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snap :
                    multi.getReplacedBlockSnapshots()) {
                mark(level, snap.getPos());
            }
            return;
        }
        BlockPos pos = event.getPos();
        mark(level, pos);
    }

    /** Forgets a block that is no longer there. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // A cancelled break does not reach this handler either, so its mark stays.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        unmark(level, event.getPos());
    }
}
