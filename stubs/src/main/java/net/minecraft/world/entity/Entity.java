// Stand-in for Minecraft's Entity: position, motion, riding, synced data, save/load, removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.CommandSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's Entity, collision here covers block shapes only, removal never notifies the
 * level, and saving uses flat tag keys of its own.
 */
public abstract class Entity implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    protected static final int FLAG_SPRINTING = 3;
    protected static final int FLAG_SWIMMING = 4;
    protected static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_FALL_FLYING = 7;
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Pose> DATA_POSE =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean noPhysics;
    public float fallDistance;
    public int invulnerableTime;
    public int tickCount;
    private int remainingFireTicks;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    @Nullable
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private final java.util.Set<String> tags = new java.util.HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_POSE, Pose.STANDING);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) {
            refreshDimensions();
        }
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    // The client's copy of an entity takes the id the server gave it.
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public java.util.Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- position and rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    // Height at this fraction of the entity's height above its feet.
    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setOldPosAndRot();
        setRot(yRot, xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    // Within a level the entity moves; to another level a copy is made there and this one is removed.
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        if (level == this.level) {
            moveTo(relative.contains(RelativeMovement.X) ? getX() + x : x, relative.contains(RelativeMovement.Y) ? getY() + y : y,
                    relative.contains(RelativeMovement.Z) ? getZ() + z : z, yRot, xRot);
            setYHeadRot(yRot);
            return true;
        }
        stopRiding();
        ejectPassengers();
        Entity copy = getType().create(level);
        if (copy == null) {
            return false;
        }
        copy.restoreFrom(this);
        copy.moveTo(x, y, z, yRot, xRot);
        copy.setYHeadRot(yRot);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        level.addDuringTeleport(copy);
        return true;
    }

    public void restoreFrom(Entity other) {
        load(other.saveWithoutId(new CompoundTag()));
    }

    public void setOldPosAndRot() {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * A finite value is clamped to -90..90 here, unlike Minecraft's setXRot, which stores any
     * finite value as given.
     */
    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
        }
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /**
     * partialTicks is ignored, so this always uses the current rotation; Minecraft's interpolates
     * between the previous and current pitch and yaw.
     */
    public final Vec3 getViewVector(float partialTicks) {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(deltaMovement.add(add));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    // ---- size ----

    public float maxUpStep() {
        return 0.0F;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public EntityAttachments getAttachments() {
        return dimensions.attachments();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(position.x, position.y, position.z);
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    // ---- distance ----

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- ticking and motion ----

    public void tick() {
        baseTick();
    }

    /**
     * Fire only counts down here, with none of the burn damage, lava, fluid or portal handling of
     * Minecraft's baseTick.
     */
    public void baseTick() {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.xRotO = xRot;
        this.yRotO = yRot;
        if (vehicle != null && vehicle.isRemoved()) {
            stopRiding();
        }
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        checkInsideBlocks();
    }

    // Each block the entity's box overlaps hears that it is inside.
    protected void checkInsideBlocks() {
        if (level == null || level.isClientSide() || isRemoved()) {
            return;
        }
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            level.getBlockState(pos).entityInside(level, pos.immutable(), this);
            if (isRemoved()) {
                return;
            }
        }
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) {
            getVehicle().positionRider(this);
        }
    }

    /**
     * Unlike Minecraft's move, only block collision shapes stop the entity (no world border or
     * entity shapes), and falling only adds to fallDistance with no fall damage check.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 allowed = collide(getBoundingBox(), movement);
        // Step-up: on the ground and blocked sideways, the same move from up to the step height higher, then down onto the ledge.
        boolean landing = onGround || allowed.y != movement.y && movement.y < 0.0;
        if (maxUpStep() > 0.0F && landing && (allowed.x != movement.x || allowed.z != movement.z)) {
            Vec3 up = collide(getBoundingBox(), new Vec3(movement.x, maxUpStep(), movement.z));
            Vec3 stepped = up.add(collide(getBoundingBox().move(up), new Vec3(0.0, movement.y - up.y, 0.0)));
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) {
                allowed = stepped;
            }
        }
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        this.horizontalCollision = allowed.x != movement.x || allowed.z != movement.z;
        boolean verticalCollision = allowed.y != movement.y;
        this.onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            fallDistance = 0.0F;
        } else if (allowed.y < 0.0) {
            fallDistance -= (float) allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(allowed.x != movement.x ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y,
                allowed.z != movement.z ? 0.0 : motion.z);
    }

    // Clips the movement of the box against the collision boxes of the blocks around, one axis at a time (y, x, z).
    private Vec3 collide(AABB box, Vec3 movement) {
        // Axes are always clipped in y, x, z order; Minecraft's clips z before x when the z move
        // is the larger one.
        AABB swept = box.expandTowards(movement).inflate(1.0E-7);
        List<AABB> obstacles = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(swept.minX), Mth.floor(swept.minY) - 1, Mth.floor(swept.minZ),
                Mth.floor(swept.maxX), Mth.floor(swept.maxY), Mth.floor(swept.maxZ))) {
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            for (AABB b : shape.toAabbs()) {
                obstacles.add(b.move(p));
            }
        }
        double dy = movement.y;
        for (AABB o : obstacles) {
            dy = clipY(o, box, dy);
        }
        box = box.move(0.0, dy, 0.0);
        double dx = movement.x;
        for (AABB o : obstacles) {
            dx = clipX(o, box, dx);
        }
        box = box.move(dx, 0.0, 0.0);
        double dz = movement.z;
        for (AABB o : obstacles) {
            dz = clipZ(o, box, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double clipY(AABB o, AABB b, double d) {
        if (b.maxX <= o.minX || b.minX >= o.maxX || b.maxZ <= o.minZ || b.minZ >= o.maxZ) {
            return d;
        }
        if (d > 0.0 && b.maxY <= o.minY) {
            return Math.min(d, o.minY - b.maxY);
        }
        if (d < 0.0 && b.minY >= o.maxY) {
            return Math.max(d, o.maxY - b.minY);
        }
        return d;
    }

    private static double clipX(AABB o, AABB b, double d) {
        if (b.maxY <= o.minY || b.minY >= o.maxY || b.maxZ <= o.minZ || b.minZ >= o.maxZ) {
            return d;
        }
        if (d > 0.0 && b.maxX <= o.minX) {
            return Math.min(d, o.minX - b.maxX);
        }
        if (d < 0.0 && b.minX >= o.maxX) {
            return Math.max(d, o.maxX - b.minX);
        }
        return d;
    }

    private static double clipZ(AABB o, AABB b, double d) {
        if (b.maxX <= o.minX || b.minX >= o.maxX || b.maxY <= o.minY || b.minY >= o.maxY) {
            return d;
        }
        if (d > 0.0 && b.maxZ <= o.minZ) {
            return Math.min(d, o.minZ - b.maxZ);
        }
        if (d < 0.0 && b.minZ >= o.maxZ) {
            return Math.max(d, o.maxZ - b.minZ);
        }
        return d;
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) {
            return;
        }
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(getYRot() * (float) (Math.PI / 180.0));
        float cos = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
        addDeltaMovement(new Vec3(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }

    public boolean isInWater() {
        // Tests only the fluid in the block at the feet; Minecraft's reports a flag refreshed each
        // tick from every fluid the box touches.
        return level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    // ---- flags ----

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << flag)) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? b | (1 << flag) : b & ~(1 << flag)));
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean keyDown) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, keyDown);
    }

    public boolean isCrouching() {
        return getPose() == Pose.CROUCHING;
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    /**
     * Always false here; Minecraft's compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    // ---- names ----

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    /**
     * Minecraft's adds team formatting and hover text; here it is the bare name.
     */
    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return false;
    }

    @Override
    public boolean acceptsFailure() {
        return false;
    }

    // ---- damage ----

    public boolean isInvulnerableTo(DamageSource source) {
        // Only removal makes an entity invulnerable here; Minecraft's also honours the
        // invulnerable flag and fire immunity.
        return isRemoved();
    }

    // Plain entities take no damage; living ones override.
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) {
                return false;
            }
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean shouldRiderSit() {
        return true;
    }

    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) {
            Vec3 at = getPassengerRidingPosition(passenger);
            Vec3 offset = passenger.getVehicleAttachmentPoint(this);
            passenger.setPos(at.x - offset.x, at.y - offset.y, at.z - offset.z);
        }
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return dimensions.attachments().get(EntityAttachment.PASSENGER, passengers.indexOf(passenger), getYRot());
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return getAttachments().get(EntityAttachment.VEHICLE, 0, getYRot());
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    protected static Vec3 getCollisionHorizontalEscapeVector(double vehicleWidth, double passengerWidth, float yRot) {
        double d = (vehicleWidth + passengerWidth + 1.0E-5) / 2.0;
        float sin = -Mth.sin(yRot * (float) (Math.PI / 180.0));
        float cos = Mth.cos(yRot * (float) (Math.PI / 180.0));
        float max = Math.max(Math.abs(sin), Math.abs(cos));
        return new Vec3(sin * d / max, 0.0, cos * d / max);
    }

    // ---- removal ----

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /**
     * Minecraft's also tells the level's callback here so the entity leaves the world; this stub
     * only records the reason and unseats riders.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            this.removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        ejectPassengers();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && type.canSerialize();
    }

    // ---- save / load ----

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft saves position, motion and rotation as lists under Pos, Motion and Rotation
        // and the name as JSON; these flat keys, with no motion at all, are this stub's own.
        tag.putUUID("UUID", uuid);
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        if (customName != null) {
            tag.putString("CustomName", customName.getString());
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            this.uuid = tag.getUUID("UUID");
        }
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setRot(tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        setOldPosAndRot();
        this.fallDistance = tag.getFloat("FallDistance");
        this.onGround = tag.getBoolean("OnGround");
        if (tag.contains("CustomName")) {
            // The name comes back as plain literal text, so any style is lost; Minecraft parses it
            // from JSON.
            this.customName = Component.literal(tag.getString("CustomName"));
        }
        if (tag.contains("NeoForgeData")) {
            this.persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    // ---- misc ----

    public void playSound(net.minecraft.sounds.SoundEvent sound) {
    }

    /**
     * Both playSound overloads do nothing here; Minecraft's plays the sound unless the entity is
     * silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    // Ray from the eyes along the look direction, against block outlines (and fluids if asked).
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector(partialTicks).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    @Nullable
    public ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
