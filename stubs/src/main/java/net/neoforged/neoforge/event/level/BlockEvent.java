// Stand-in for NeoForge's BlockEvent: block break and place events at a position in a level.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    // A player breaking a block; cancelling keeps the block.
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    // An entity placing a block; cancelling reverts the placement.
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        @Nullable
        private final Entity entity;

        /**
         * NeoForge's place events also take and expose the block placed against; these stub
         * constructors have no such argument.
         */
        public EntityPlaceEvent(BlockSnapshot blockSnapshot, @Nullable Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(),
                    blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos()));
            this.entity = entity;
        }

        @Nullable
        public Entity getEntity() {
            return entity;
        }
    }

    // One placement that sets several blocks (beds, doors); the first snapshot is the main position.
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, @Nullable Entity entity) {
            super(blockSnapshots.get(0), entity);
            this.blockSnapshots = List.copyOf(blockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return blockSnapshots;
        }
    }
}
