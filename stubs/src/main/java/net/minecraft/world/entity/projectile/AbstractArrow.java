// Stand-in for Minecraft's AbstractArrow: an arrow that flies, damages the entity it hits by speed times base damage, and sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        // The pickup stack and weapon are ignored, so picking the arrow back up is not modelled.
        this.setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        this.setOwner(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.inGround) {
            // A stuck arrow stays for a minute.
            if (++this.life >= 1200) this.discard();
            return;
        }
        // Air drag applies throughout; Minecraft slows arrows in water with a drag of 0.6.
        this.flyOneTick(0.05, 0.99);
        if (this.inGround) this.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // No critical-hit bonus, unlike Minecraft, where a critical arrow adds a random extra
        // below half the damage plus two.
        int damage = (int) Math.ceil(Math.max(0.0, this.getDeltaMovement().length() * this.baseDamage));
        Entity owner = this.getOwner();
        DamageSource source = this.damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurt(source, damage)) {
            this.discard();
        } else {
            // Not hurt (e.g. invulnerable): the arrow bounces back.
            this.setDeltaMovement(this.getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        this.inGround = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", this.baseDamage);
        tag.putBoolean("inGround", this.inGround);
        tag.putShort("life", (short) this.life);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) this.baseDamage = tag.getDouble("damage");
        this.inGround = tag.getBoolean("inGround");
        this.life = tag.getShort("life");
    }
}
