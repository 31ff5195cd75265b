// Stand-in for Minecraft's LivingEntity: health, attributes, equipment, hands, effects, damage and walking.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    protected float lastHurt;
    @Nullable
    private Entity lastHurtMob;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usingHand;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Minecraft's list also includes attributes such as MAX_ABSORPTION, GRAVITY, JUMP_STRENGTH
        // and SAFE_FALL_DISTANCE.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT);
    }

    // ---- equipment ----

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    protected void dropEquipment() {
    }

    // The mob's loot table: each mob kind overrides it with its drops (none by default).
    protected void dropFromLootTable(DamageSource source, boolean hitByPlayer) {
    }

    // ---- attributes and health ----

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // NeoForge's heal posts a LivingHealEvent that can change or cancel the amount; none is
        // posted here.
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    // Arrows and thrown potions can hit a living entity while it is in the world.
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    // ---- damage ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) {
            return false;
        }
        if (isSleeping()) {
            stopSleeping();
        }
        // Within the invulnerability window only the part above the last hit lands.
        float landed;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            landed = amount - lastHurt;
        } else {
            landed = amount;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        // Armour here ignores toughness and the size of the hit, where Minecraft's CombatRules
        // clamps armour minus damage/(2 + toughness/4) between a fifth of the armour and 20; e.g.
        // 5 damage against 10 armour deals 3.0 here but 3.5 in Minecraft. Absorption, Resistance
        // and protection enchantments are not applied either.
        float dealt = landed * (1.0F - Math.min(20.0F, getArmorValue()) / 25.0F);
        setHealth(getHealth() - dealt);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        this.dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) {
            living.setLastHurtMob(this);
        }
        if (!level().isClientSide()) {
            // Minecraft passes whether a player hurt the entity recently (lastHurtByPlayerTime >
            // 0), not whether the killer is a player.
            dropFromLootTable(source, killer instanceof net.minecraft.world.entity.player.Player);
        }
        // This runs on the client too, and the pose is set to STANDING, where Minecraft drops
        // equipment only on the server and sets Pose.DYING.
        dropEquipment();
        setPose(Pose.STANDING);
    }

    // Getting off: on the server a living rider is put where the vehicle's dismount spot is.
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && !level().isClientSide() && !isRemoved()) {
            Vec3 spot = vehicle.getDismountLocationForPassenger(this);
            teleportTo(spot.x, spot.y, spot.z);
        }
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength));
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // The source is ignored and canBeAffected is never checked, unlike Minecraft, so every
        // effect is accepted.
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
            return true;
        }
        return current.update(effect);
    }

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    // ---- hands and using items ----

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The hand and updateSelf are ignored and nothing is sent to other players; 3 is half a
        // fixed 6-tick swing, which Minecraft lengthens or shortens with Haste and Mining Fatigue.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            this.swingTime = -1;
            this.swinging = true;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
    }

    public boolean isUsingItem() {
        return usingHand != null;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            this.useItem = stack;
            this.useItemRemaining = stack.getUseDuration(this);
            this.usingHand = hand;
        }
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        this.usingHand = null;
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    public ItemStack eat(Level level, ItemStack food) {
        FoodProperties props = food.get(DataComponents.FOOD);
        return props != null ? eat(level, food, props) : food;
    }

    // Each eat effect applies with its probability; one item is used up.
    public ItemStack eat(Level level, ItemStack food, FoodProperties props) {
        // Effects apply on the client too; Minecraft applies eat effects only on the server.
        for (FoodProperties.PossibleEffect effect : props.effects()) {
            if (random.nextFloat() < effect.probability()) {
                addEffect(effect.effect());
            }
        }
        food.consume(1, this);
        return food;
    }

    // Counts the use down; when it runs out the item finishes (eaten, drunk...) and replaces the held stack.
    protected void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (!ItemStack.isSameItem(getItemInHand(usingHand), useItem)) {
            stopUsingItem();
            return;
        }
        // onUseTick is never called, and items that Minecraft finishes only on release
        // (useOnRelease, e.g. bows) also finish here when the count runs out.
        if (--useItemRemaining <= 0 && !level().isClientSide()) {
            InteractionHand hand = usingHand;
            ItemStack result = useItem.finishUsingItem(level(), this);
            stopUsingItem();
            setItemInHand(hand, result);
        }
    }

    // ---- sleeping ----

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) {
            stopRiding();
        }
        this.sleepingPos = pos;
        setBedOccupied(pos, true);
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        // Unlike Minecraft, the entity is not moved to a stand-up spot beside the bed.
        if (sleepingPos != null) {
            setBedOccupied(sleepingPos, false);
        }
        this.sleepingPos = null;
        setPose(Pose.STANDING);
    }

    // A bed under the sleeper shows as occupied.
    private void setBedOccupied(BlockPos pos, boolean occupied) {
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(pos);
        if (!level().isClientSide() && state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            level().setBlock(pos, state.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, occupied), 3);
        }
    }

    // ---- poses, riding, sight ----

    public List<Pose> getDismountPoses() {
        return List.of(Pose.STANDING);
    }

    public AABB getLocalBoundsForPose(Pose pose) {
        EntityDimensions dims = getDimensions(pose);
        return new AABB(-dims.width() / 2.0F, 0.0, -dims.width() / 2.0F, dims.width() / 2.0F, dims.height(), dims.width() / 2.0F);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return to.distanceTo(from) <= 128.0
                && level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- ticking and movement ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
        }
        updatingUsingItem();
        aiStep();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    // Twenty ticks after death the body is gone.
    protected void tickDeath() {
        deathTime++;
        // This also removes on the client; Minecraft removes the body only on the server.
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    // Gear that changed since the last tick swaps its attribute modifiers (e.g. a sword's attack damage).
    private void detectEquipmentUpdates() {
        // NeoForge posts a LivingEquipmentChangeEvent for each changed slot; none is posted here.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (!ItemStack.matches(before, now)) {
                before.forEachModifier(slot, (attribute, modifier) -> {
                    AttributeInstance instance = attributes.getInstance(attribute);
                    if (instance != null) {
                        instance.removeModifier(modifier.id());
                    }
                });
                now.forEachModifier(slot, (attribute, modifier) -> {
                    AttributeInstance instance = attributes.getInstance(attribute);
                    if (instance != null) {
                        instance.addOrUpdateTransientModifier(modifier);
                    }
                });
                lastEquipment.put(slot, now.copy());
            }
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        this.yBodyRotO = yBodyRot;
        this.yHeadRotO = yHeadRot;
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    public void aiStep() {
        if (isImmobile()) {
            this.xxa = 0.0F;
            this.zza = 0.0F;
            this.jumping = false;
        }
        if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && onGround()) {
            // Fixed jump speed; Minecraft adds Jump Boost and the jump factor of the block below.
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    protected boolean isImmobile() {
        // Minecraft's LivingEntity counts only death here; sleeping makes only players immobile
        // there.
        return isDeadOrDying() || isSleeping();
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    // Ground friction 0.6 times air drag 0.91; gravity 0.08 with 0.98 vertical drag.
    public void travel(Vec3 input) {
        double x0 = getX();
        double z0 = getZ();
        // Block friction is fixed at 0.6 and fluids are not handled, while Minecraft uses the
        // friction of the block below, such as ice.
        float friction = onGround() ? 0.546F : 0.91F;
        float moveSpeed = onGround() ? getSpeed() * (0.216F / (friction * friction * friction)) : 0.02F;
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double y = isNoGravity() ? motion.y * 0.98 : (motion.y - 0.08) * 0.98;
        setDeltaMovement(motion.x * friction, y, motion.z * friction);
        // Not capped at 1, unlike calculateEntityAnimation below and Minecraft's walk animation.
        walkAnimation.update((float) Math.sqrt((getX() - x0) * (getX() - x0) + (getZ() - z0) * (getZ() - z0)) * 4.0F);
    }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0));
    }

    // ---- save / load ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only health is saved; Minecraft also stores effects, attributes, hurt and death times,
        // the sleeping position and more.
        tag.putFloat("Health", getHealth());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
    }
}
