// Stand-in for Minecraft's ItemEntity: a dropped item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    /**
     * Declares nothing, so the stack is not synced to clients; Minecraft's ItemEntity registers
     * its item as synced data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    // A player touching it takes what fits once the pickup delay is over.
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        // Any player may take it here; Minecraft also keeps an item for its intended player and
        // records a pickup statistic.
        if (level().isClientSide() || pickupDelay > 0 || item.isEmpty()) {
            return;
        }
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
    }

    // The entity that dropped it (the thrower), if it is still in a loaded level.
    @Nullable
    public Entity getOwner() {
        if (thrower == null || level().getServer() == null) {
            return null;
        }
        for (net.minecraft.server.level.ServerLevel sl : level().getServer().getAllLevels()) {
            Entity e = sl.getEntity(thrower);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Fixed ground friction here, while Minecraft uses the friction of the block below, so
        // items slide further on ice.
        float friction = onGround() ? 0.588F : 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (!level().isClientSide() && ++age >= LIFETIME) {
            discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only age, delay and thrower are saved; Minecraft also saves the stack, so a reloaded
        // item in this stub is empty and is discarded on its first tick.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        this.age = tag.getShort("Age");
        this.pickupDelay = tag.getShort("PickupDelay");
        this.thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
    }
}
