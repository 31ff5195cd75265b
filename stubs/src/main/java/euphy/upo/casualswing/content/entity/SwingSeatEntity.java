// Stand-in for Casual Swing's seat entity: what a sitter rides, tied to its seat block; gone once empty or the block is.
package euphy.upo.casualswing.content.entity;

import euphy.upo.casualswing.content.block.SwingSeatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SwingSeatEntity extends Entity {
    private BlockPos origin = BlockPos.ZERO;

    public SwingSeatEntity(EntityType<? extends SwingSeatEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    // Whether a sitter on a swing seat is drawn with folded legs; the seat itself folds no one's.
    public static boolean isFoldedLegSitter(Entity entity) {
        return false;
    }

    public void setOrigin(BlockPos pos) {
        this.origin = pos.immutable();
    }

    public BlockPos getOriginBlockPos() {
        return origin;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && (getPassengers().isEmpty() || !(level().getBlockState(origin).getBlock() instanceof SwingSeatBlock))) {
            ejectPassengers();
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
