// Stand-in for Minecraft's FireworkRocketEntity: a rocket that speeds upward for its flight time, then bursts and is gone.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private int life;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.setPos(x, y, z);
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        int flight = 1 + (fireworks == null ? 0 : fireworks.flightDuration());
        this.setDeltaMovement(this.random.nextGaussian() * 0.001, 0.05, this.random.nextGaussian() * 0.001);
        this.lifetime = 10 * flight + this.random.nextInt(6) + this.random.nextInt(7);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(this.getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0.0, 0.04, 0.0));
        // Moved by setPos without collision, so the rocket goes through blocks; the game moves it
        // with collision, bursts on hitting blocks or entities and damages those nearby when the
        // firework has explosions.
        this.setPos(this.position().add(this.getDeltaMovement()));
        // The burst itself is only particles and sound.
        if (++this.life > this.lifetime && !this.level().isClientSide()) this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Life", this.life);
        tag.putInt("LifeTime", this.lifetime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.life = tag.getInt("Life");
        this.lifetime = tag.getInt("LifeTime");
    }
}
