// Stand-in for Minecraft's ThrownPotion: a thrown potion bottle that flies in an arc and breaks on what it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        this(EntityType.POTION, level);
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        this.setOwner(shooter);
    }

    /**
     * Registers no synced data here, unlike Minecraft, which keeps the thrown item in synced
     * entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copy();
    }

    @Override
    public void tick() {
        super.tick();
        this.flyOneTick(0.05, 0.99);
    }

    // The bottle breaks on impact; the stand-in applies no potion contents of its own.
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!this.level().isClientSide()) this.discard();
    }
}
