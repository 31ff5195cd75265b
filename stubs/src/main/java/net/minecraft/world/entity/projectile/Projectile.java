// Stand-in for Minecraft's Projectile: an entity shot by an owner that flies along its motion and hits what it meets.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.getUUID();
        this.cachedOwner = owner;
    }

    @Nullable
    public Entity getOwner() {
        if (this.cachedOwner != null && !this.cachedOwner.isRemoved()) return this.cachedOwner;
        if (this.ownerUUID != null && this.level() instanceof ServerLevel serverLevel) {
            this.cachedOwner = serverLevel.getEntity(this.ownerUUID);
            return this.cachedOwner;
        }
        return null;
    }

    @Override
    public void tick() {
        if (!this.leftOwner) this.leftOwner = this.checkLeftOwner();
        super.tick();
    }

    // The shooter is out of the way once the projectile's swept box no longer touches it.
    private boolean checkLeftOwner() {
        Entity owner = this.getOwner();
        return owner == null || !owner.getBoundingBox()
                .intersects(this.getBoundingBox().expandTowards(this.getDeltaMovement()).inflate(1.0));
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0172275 * inaccuracy;
        Vec3 motion = new Vec3(x, y, z).normalize()
                .add(this.random.nextGaussian() * spread, this.random.nextGaussian() * spread, this.random.nextGaussian() * spread)
                .scale(velocity);
        this.setDeltaMovement(motion);
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        this.setYRot((float) (Mth.atan2(motion.x, motion.z) * (180.0 / Math.PI)));
        this.setXRot((float) (Mth.atan2(motion.y, horizontal) * (180.0 / Math.PI)));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    protected boolean canHitEntity(Entity target) {
        if (target.isSpectator() || !target.isAlive() || !target.isPickable()) return false;
        return this.leftOwner || target != this.getOwner();
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) this.onHitEntity((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) this.onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    /**
     * Empty here; Minecraft's base tells the struck block, so that a target block or a bell
     * reacts.
     */
    protected void onHitBlock(BlockHitResult result) {
    }

    // One tick of flight: hit the first thing on the way (unless an impact listener cancels), then move, drag and fall.
    void flyOneTick(double gravity, double drag) {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !this.level().isClientSide()
                && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            this.onHit(hit);
        }
        if (this.isRemoved()) return;
        Vec3 motion = this.getDeltaMovement();
        this.setPos(hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : this.position().add(motion));
        motion = motion.scale(drag);
        this.setDeltaMovement(this.isNoGravity() ? motion : motion.add(0.0, -gravity, 0.0));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUUID != null) tag.putUUID("Owner", this.ownerUUID);
        tag.putBoolean("LeftOwner", this.leftOwner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            this.ownerUUID = tag.getUUID("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.getBoolean("LeftOwner");
    }
}
