package com.zallabex.entity;

import com.zallabex.ZallaBex;
import com.zallabex.ai.FollowPlayerGoal;
import com.zallabex.ai.OpenBarrierGoal;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.PersonalSpaceGoal;
import com.zallabex.ai.WhispersNavigation;
import com.zallabex.ai.actions.AutoVacuumGoal;
import com.zallabex.ai.actions.BagFullNoticeGoal;
import com.zallabex.ai.actions.CarryFlight;
import com.zallabex.ai.actions.CarryTerrain;
import com.zallabex.ai.actions.CookGoal;
import com.zallabex.ai.actions.CraftItemGoal;
import com.zallabex.ai.actions.DefendPlayerGoal;
import com.zallabex.ai.actions.FarmGoal;
import com.zallabex.ai.actions.FishGoal;
import com.zallabex.ai.actions.GatherForCommissionGoal;
import com.zallabex.ai.actions.HealPlayerGoal;
import com.zallabex.ai.actions.HitBackGoal;
import com.zallabex.ai.actions.HoldHandGoal;
import com.zallabex.ai.actions.HugGoal;
import com.zallabex.ai.actions.HuntForCommissionGoal;
import com.zallabex.ai.actions.KissGoal;
import com.zallabex.ai.actions.PatPlayerGoal;
import com.zallabex.ai.actions.PickupNearbyGoal;
import com.zallabex.ai.actions.PlayMusicGoal;
import com.zallabex.ai.actions.PourDrinkGoal;
import com.zallabex.ai.actions.ServeFeastGoal;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.music.MusicRequest;
import com.zallabex.net.Brain;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class WhispersEntity extends PathfinderMob {

    private static final EntityDataAccessor<Integer> DATA_EATING_TICKS =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CARRY_AUTONAV =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.BOOLEAN);

    // Gesture channel synced to clients: 0 = none, 1 = hug, 2 = kiss, 4 = hold hand.
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_HUG = 1;
    public static final int GESTURE_KISS = 2;
    public static final int GESTURE_HOLD_HAND = 4;
    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.INT);
    /** The player a gesture is aimed at. */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_GESTURE_TARGET =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** How long the thinking particles keep puffing before giving up (server safety net). */
    private static final int THINKING_TIMEOUT_TICKS = 20 * 30;
    /** Client-side: show a puff every N ticks. */
    private static final int THINKING_PARTICLE_INTERVAL_TICKS = 5;

    private static final EntityDataAccessor<Boolean> DATA_THINKING =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The player this entity is bound to.
     * Empty = no owner yet.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** Look id synced to clients, "" = default look. */
    private static final EntityDataAccessor<String> DATA_APPEARANCE =
            SynchedEntityData.defineId(WhispersEntity.class, EntityDataSerializers.STRING);

    @Nullable
    public UUID ownerId() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public void setOwner(UUID ownerId, String appearanceId) {
        entityData.set(DATA_OWNER, java.util.Optional.of(ownerId));
        entityData.set(DATA_APPEARANCE, cleanLook(appearanceId));
    }

    /**
     * Untrusted id → safe look token. Only ids of 10 lowercase hex digits survive;
     * anything else renders the default look.
     */
    public static String cleanLook(@Nullable String id) {
        return id != null && id.matches("[0-9a-f]{10}") ? id : "";
    }

    public String appearanceId() {
        return entityData.get(DATA_APPEARANCE);
    }

    public void setAppearanceId(String appearanceId) {
        entityData.set(DATA_APPEARANCE, cleanLook(appearanceId));
    }

    /** Binding check for ownership-sensitive behaviour. */
    public boolean isOwner(@Nullable Entity entity) {
        UUID owner = ownerId();
        return entity != null && owner != null && owner.equals(entity.getUUID());
    }

    /**
     * Server-side owner resolution via Brain.deliverTo.
     * Returns null if the owner is offline, dead, a spectator, or on the client.
     */
    @Nullable
    public ServerPlayer ownerPlayer() {
        UUID owner = ownerId();
        if (owner == null || level().isClientSide()) return null;
        ServerPlayer p = Brain.deliverTo(owner);
        if (p == null || !p.isAlive() || p.isSpectator()) return null;
        return p;
    }

    @Nullable
    public ServerPlayer ownerWithin(double maxDist) {
        ServerPlayer p = ownerPlayer();
        if (p == null || p.level() != level()) return null;
        // Distances are compared squared. Example: a maxDist of 16 tests against 256. A different
        // level always gives null.
        return distanceToSqr(p) <= maxDist * maxDist ? p : null;
    }

    /** Cached companion name shown on her label. */
    private String cachedCharacterName = DEFAULT_HUMAN_NAME;

    /**
     * Fallback name used until the real name is known. The real name comes
     * from CompanionData once she has an owner, or via
     * {@link #setCachedCharacterName(String)}.
     */
    private static final String DEFAULT_HUMAN_NAME = "ta";

    /** Resolves the real name from CompanionData on the server while the fallback is still cached. */
    public String getCachedCharacterName() {
        // The name is resolved lazily and stays the fallback on the client. Each call retries
        // until CompanionData gives a different name.
        if (DEFAULT_HUMAN_NAME.equals(cachedCharacterName) && !level().isClientSide() && ownerId() != null) {
            cachedCharacterName = CompanionData.of(this).getCharacterNameOrDefault();
        }
        return cachedCharacterName;
    }

    /**
     * Update the cached name and, unless a bubble is showing, the display name.
     */
    public void setCachedCharacterName(String name) {
        // Null or empty names are ignored.
        if (name == null || name.isEmpty()) return;
        this.cachedCharacterName = name;
        // Don't stomp on an active bubble — restName() runs when it clears.
        if (currentReplyHoldTicks == 0) restName();
    }

    /**
     * Push the cached name onto this entity's display name, hidden. The
     * fallback name clears the custom name instead.
     */
    private void restName() {
        String resolved = getCachedCharacterName();
        // The label is hidden; the name only shows when a bubble makes it visible.
        setCustomName(DEFAULT_HUMAN_NAME.equals(resolved) ? null : Component.literal(resolved));
        setCustomNameVisible(false);
    }

    /** Longest a reply line stays above her head, in ticks (60 seconds). */
    private static final int REPLY_LINE_MAX_TICKS = 20 * 60;

    /**
     * Short-lived system/status bubble max duration.
     * Capped at 15s.
     */
    private static final int BUBBLE_MAX_TICKS = 20 * 15;

    /** Remaining ticks for the currently-displayed reply line (0 = no line active). */
    private int currentReplyHoldTicks = 0;

    /** Queued action, if any. */
    @Nullable
    private PendingAction pendingAction = null;

    /** Game time until which teleports are held off. */
    private long teleportHeldUntil = 0;

    public void holdTeleport(int ticks) {
        // This uses game time, so the hold survives her being unloaded and reloaded.
        // teleportHeld() is true strictly before the stored time.
        this.teleportHeldUntil = level().getGameTime() + ticks;
    }

    public boolean teleportHeld() {
        return level().getGameTime() < teleportHeldUntil;
    }

    /** Follow-the-owner toggle. Default true. */
    private boolean followEnabled = true;

    /** Set when a lead-home was interrupted by combat. */
    private boolean leadInterruptedByCombat = false;

    /** Mine category cut off by combat, or null. */
    @Nullable
    private String interruptedMineCategory = null;

    /**
     * Game tick of the last time the defend goal gave up.
     * Sentinel value is far in the past.
     */
    private long lastDefendGiveUpTick = Long.MIN_VALUE / 2;

    /**
     * Game tick of the last knockback dealt.
     * Sentinel value is far in the past ("no recent knockback").
     */
    private long lastKnockbackTick = Long.MIN_VALUE / 2;

    /** Target the owner just attacked, or null. */
    @Nullable
    private Mob playerAttackTarget = null;

    /** Player credited as the cause of her attacks, or null. */
    @Nullable
    private ServerPlayer combatOwner = null;

    public void setCombatOwner(@Nullable ServerPlayer p) {
        this.combatOwner = p;
    }

    @Nullable
    public ServerPlayer getCombatOwner() {
        return combatOwner;
    }

    // Melee swing: enchantment-modified damage and knockback, post-attack
    // enchantment effects, and a damage source from playerAttributedAttack().
    @Override
    public boolean doHurtTarget(Entity target) {
        float baseDmg = (float) this.getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        DamageSource src = playerAttributedAttack();
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Enchantments change the damage before hurt() is called, using the same
            // player-attributed source.
            baseDmg = net.minecraft.world.item.enchantment.EnchantmentHelper
                    .modifyDamage(sl, this.getWeaponItem(), target, src, baseDmg);
        }
        boolean hurt = target.hurt(src, baseDmg);
        if (hurt) {
            float kbAmount = (float) this.getAttributeValue(
                    net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_KNOCKBACK);
            if (this.level() instanceof net.minecraft.server.level.ServerLevel sl2) {
                kbAmount = net.minecraft.world.item.enchantment.EnchantmentHelper
                        .modifyKnockback(sl2, this.getWeaponItem(), target, src, kbAmount);
            }
            if (kbAmount > 0.0F && target instanceof LivingEntity le) {
                // Knockback strength is halved. The direction comes from her yaw, so the target is
                // pushed the way she faces.
                le.knockback(kbAmount * 0.5,
                        net.minecraft.util.Mth.sin(this.getYRot() * ((float) Math.PI / 180F)),
                        -net.minecraft.util.Mth.cos(this.getYRot() * ((float) Math.PI / 180F)));
                // After landing knockback, her own horizontal speed drops to 60%. Her vertical
                // speed is kept.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            // Post-attack enchantment effects run only when the hit landed.
            if (this.level() instanceof net.minecraft.server.level.ServerLevel sl3) {
                net.minecraft.world.item.enchantment.EnchantmentHelper
                        .doPostAttackEffects(sl3, target, src);
            }
            this.setLastHurtMob(target);
        }
        return hurt;
    }

    /**
     * DamageSource that stamps her as the direct attacker and, while the
     * combat owner is alive, that player as the cause.
     */
    public DamageSource playerAttributedAttack() {
        DamageSource base = damageSources().mobAttack(this);
        if (combatOwner != null && combatOwner.isAlive()) {
            // The damage source keeps the mob-attack type but names the combat owner as the
            // causing entity. getEntity() on the source then returns that player, so the target
            // records the player as its attacker. A dead owner falls back to plain mob attack.
            return new DamageSource(base.typeHolder(), this, combatOwner);
        }
        return base;
    }

    @Nullable
    public String getInterruptedMineCategory() {
        return interruptedMineCategory;
    }

    public void setInterruptedMineCategory(@Nullable String category) {
        if (!java.util.Objects.equals(interruptedMineCategory, category)) {
            interruptedMineCategory = category;
            com.zallabex.ZallaBex.LOGGER.info(
                    "[Whispers] interruptedMineCategory = {}", category);
        }
    }

    /**
     * Combat strategy from CompanionData. Server-side only; the client and an
     * unowned entity get WEAK.
     */
    public com.zallabex.companion.CompanionData.CombatMode getCombatMode() {
        if (level().isClientSide() || ownerId() == null) {
            return com.zallabex.companion.CompanionData.CombatMode.WEAK;
        }
        return CompanionData.of(this).getCombatMode();
    }

    /** True while she has a commission and it is active. Server-side only. */
    public boolean isOnActiveCommission() {
        if (level().isClientSide() || ownerId() == null) return false;
        CompanionData d = CompanionData.of(this);
        return d.hasCommission() && d.isCommissionActive();
    }

    /** Current follow-the-owner state. */
    public boolean isFollowEnabled() {
        return followEnabled;
    }

    public void setFollowEnabled(boolean enabled) {
        if (followEnabled != enabled) {
            followEnabled = enabled;
            ZallaBex.LOGGER.info("[Whispers] followEnabled = {}", enabled);
        }
    }

    /** Not saved with the chunk. */
    @Override
    public boolean shouldBeSaved() { return false; }

    public WhispersEntity(EntityType<? extends WhispersEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new WhispersNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EATING_TICKS, 0);
        builder.define(DATA_CARRY_AUTONAV, false);
        builder.define(DATA_GESTURE, GESTURE_NONE);
        builder.define(DATA_GESTURE_TARGET, java.util.Optional.empty());
        builder.define(DATA_THINKING, false);
        builder.define(DATA_OWNER, java.util.Optional.empty());
        builder.define(DATA_APPEARANCE, "");
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = ownerId();
        // Neither key is written when it is empty, which matches what the read side expects.
        if (owner != null) tag.putUUID("Owner", owner);
        if (!appearanceId().isEmpty()) tag.putString("Appearance", appearanceId());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The look is only restored together with an owner. A missing "Appearance" reads as "",
        // which means the default look.
        if (tag.hasUUID("Owner")) {
            setOwner(tag.getUUID("Owner"), tag.getString("Appearance"));
        }
    }

    public void startEating(int durationTicks) {
        this.entityData.set(DATA_EATING_TICKS, durationTicks);
    }

    public int getEatingTicks() {
        return this.entityData.get(DATA_EATING_TICKS);
    }

    public void setGesture(int gesture) {
        this.entityData.set(DATA_GESTURE, gesture);
    }

    public int getGesture() {
        return this.entityData.get(DATA_GESTURE);
    }

    public void setGestureTarget(@Nullable UUID target) {
        this.entityData.set(DATA_GESTURE_TARGET, java.util.Optional.ofNullable(target));
    }

    @Nullable
    public UUID getGestureTarget() {
        return this.entityData.get(DATA_GESTURE_TARGET).orElse(null);
    }

    public void setThinking(boolean v) {
        this.entityData.set(DATA_THINKING, v);
        // Any change to the thinking state, on or off, restarts the timeout count.
        this.thinkingTicks = 0;
    }

    public boolean isThinking() {
        return this.entityData.get(DATA_THINKING);
    }

    /** Ticks the thinking state has been on (server). */
    private int thinkingTicks = 0;

    /**
     * Show the reply line above her head and hold it for the given ticks
     * (at least 1, capped at REPLY_LINE_MAX_TICKS).
     */
    public void showReplyLine(String text, int holdTicks) {
        // An empty reply is ignored, so thinking stays on.
        if (text == null || text.isEmpty()) return;
        // A reply ends the thinking state.
        setThinking(false);
        setCustomName(Component.literal(text));
        setCustomNameVisible(true);
        // Example: 0 becomes 1 tick, and 5000 becomes 1200 ticks.
        this.currentReplyHoldTicks = Math.min(Math.max(1, holdTicks), REPLY_LINE_MAX_TICKS);
    }

    /**
     * For short-lived system/status bubbles. Skips if a reply line or bubble
     * is still being held.
     *
     * @return true if the bubble was applied, false if one was already active.
     */
    public boolean showSystemBubble(Component text, int holdTicks) {
        if (currentReplyHoldTicks > 0) return false;
        setCustomName(text);
        setCustomNameVisible(true);
        // Only the upper cap applies here. Example: 400 becomes 300 ticks.
        this.currentReplyHoldTicks = Math.min(holdTicks, BUBBLE_MAX_TICKS);
        return true;
    }

    /** Snap back to the cached companion-name label. */
    private void clearBubble() {
        this.currentReplyHoldTicks = 0;
        restName();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // This advances the arm-swing animation, which the base mob step doesn't do for a
        // PathfinderMob.
        updateSwingTime();
    }

    private static final int POSITION_PERSIST_INTERVAL_TICKS = 100;
    private static final int DEDUP_SWEEP_INTERVAL_TICKS = 100;
    private static final int EQUIPMENT_SYNC_INTERVAL_TICKS = 5;

    @Override
    public void tick() {
        super.tick();

        // Carry with destination: face the direction of travel, with half the
        // climb/dive angle as pitch.
        if (isCarryAutoNav() && isVehicle()) {
            double dx = getX() - this.xo;
            double dy = getY() - this.yo;
            double dz = getZ() - this.zo;
            double horizSq = dx * dx + dz * dz;
            // Heading is only updated once she moves more than 0.01 blocks horizontally per tick.
            // Below that, atan2 of tiny deltas would jitter, so the last facing is kept.
            if (horizSq > 1.0e-4) {
                // This converts the travel heading into Minecraft yaw, where 0 faces +z. Example:
                // moving only along +z gives atan2(1, 0) = 90°, and 90 - 90 = 0.
                float targetYaw = (float)(Math.atan2(dz, dx)
                        * (180.0 / Math.PI)) - 90f;
                setYRot(targetYaw);
                this.yBodyRot = targetYaw;
                this.yHeadRot = targetYaw;
                // Pitch is negated because in Minecraft a negative pitch looks up. The line sets
                // half the flight angle, so a 40° climb shows as -20°.
                float pitchRad = (float) -(Math.atan2(dy, Math.sqrt(horizSq)) * (180.0 / Math.PI));
                setXRot(pitchRad * 0.5f);
            }
        }

        // Diagnostic while a sit order is pending: log riding state and running goals.
        if (!level().isClientSide()
                && getPendingAction() != null
                && getPendingAction().verb() == com.zallabex.ai.ActionVerb.SIT
                && (tickCount % 40) == 0) {
            final StringBuilder alive = new StringBuilder();
            // While a sit order is pending, this logs every 40 ticks (2 seconds).
            goalSelector.getAvailableGoals().forEach(g -> {
                if (g.isRunning()) alive.append(g.getPriority()).append(':')
                        .append(g.getGoal().getClass().getSimpleName()).append(' ');
            });
            com.zallabex.ZallaBex.LOGGER.info(
                    "[Sit][debug2] passenger={} inWater={} running=[{}]",
                    isPassenger(), isInWater(), alive.toString().trim());
        }

        if (level().isClientSide()) {
            tickTorchFlame();
            tickThinkingParticles();
            return;
        }

        // Safety net — end the thinking state if no reply ever arrives.
        if (isThinking()) {
            thinkingTicks++;
            // The timeout is 600 ticks, so thinking ends after 30 seconds without a reply.
            if (thinkingTicks >= THINKING_TIMEOUT_TICKS) setThinking(false);
        }

        // Riding safety: leave any vehicle that isn't a SeatEntity, a player, the
        // authorised vehicle or an expected swing mount, unless a player rides it too.
        if (this.isPassenger()) {
            Entity v = this.getVehicle();
            // Seats, players and the vehicle set by setIntentionalVehicle are allowed. Everything
            // is allowed while a swing mount is expected.
            if (v != null && !(v instanceof com.zallabex.entity.SeatEntity)
                    && !(v instanceof net.minecraft.world.entity.player.Player)
                    && !(v == this.intentionalVehicle) && !this.expectingSwingMount) {
                boolean playerOnMe = false;
                for (Entity pass : v.getPassengers()) {
                    if (pass instanceof net.minecraft.world.entity.player.Player) { playerOnMe = true; break; }
                }
                // She stays on any vehicle that a player is also riding.
                if (!playerOnMe) this.stopRiding();
            }
        }

        // Eating countdown.
        int eating = getEatingTicks();
        // The countdown is one per server tick and synced, so clients see the ticks remaining.
        if (eating > 0) entityData.set(DATA_EATING_TICKS, eating - 1);

        // Reply hold counts down; on expiry the label reverts to her name.
        if (currentReplyHoldTicks > 0) {
            currentReplyHoldTicks--;
            if (currentReplyHoldTicks == 0) clearBubble();
        } else if (tickCount == 1) {
            restName();
        }
        // Periodically persist her last-known location.
        if ((tickCount % POSITION_PERSIST_INTERVAL_TICKS) == 0) {
            // Her position is stored every 100 ticks (5 seconds).
            CompanionData.of(this).setLastKnownLocation(this.blockPosition(), level().dimension().location());
        }

        // Mirror armor and offhand from her inventory into equipment slots.
        if (tickCount % EQUIPMENT_SYNC_INTERVAL_TICKS == 0 || tickCount == 1) {
            // Equipment is synced every 5 ticks and on the first tick, so gear shows right after
            // spawning.
            syncEquipmentFromInventory(CompanionData.of(this).getInventory());
            clearLeftoverInstrument();
        }

        if (tickCount % VACUUM_INTERVAL_TICKS == 0) {
            tickAutoVacuum();
        }

        // Periodic dedup sweep: if another entity with the same owner exists in
        // any level, this one discards itself.
        if ((tickCount % DEDUP_SWEEP_INTERVAL_TICKS) == 0) {
            net.minecraft.server.MinecraftServer server = level().getServer();
            UUID owner = ownerId();
            if (server != null && owner != null) {
                for (net.minecraft.server.level.ServerLevel sl : server.getAllLevels()) {
                    // This searches every level, so a copy in another dimension also counts.
                    var dupes = sl.getEntities(EntityTypeTest.forClass(WhispersEntity.class),
                            e -> e != this && owner.equals(e.ownerId()));
                    if (!dupes.isEmpty()) {
                        com.zallabex.ZallaBex.LOGGER.warn(
                                "[Whispers] dedup sweep: discarding self at {} — other exists at {}",
                                blockPosition(), dupes.get(0).blockPosition());
                        discard();
                        // Return so the rest of tick doesn't run on a discarded entity.
                        return;
                    }
                }
            }
        }
    }

    // ---- Auto-vacuum ----

    private static final int VACUUM_INTERVAL_TICKS = 10;
    private static final int VACUUM_SOAK_TICKS = 60;
    private static final double VACUUM_RADIUS = 2.0;
    private static final int VACUUM_MAX_PER_SWEEP = 3;

    /** How often a full bag is re-checked for free space. */
    private static final int BAG_SPACE_RECHECK_TICKS = 100;

    // ---- Bag-full gate ----
    // While the bag is full auto-vacuum is suspended; the pending flag asks
    // for a one-time notice to the player.
    private boolean bagFull = false;
    private boolean bagFullNoticePending = false;
    /** While set, the offhand is not synced from her inventory. */
    private boolean handsStowed = false;
    /**
     * Set when the offhand inventory stack was drawn into the main hand; while
     * set, the offhand equipment slot shows nothing.
     */
    private boolean offhandInMainHand = false;

    private void tickAutoVacuum() {
        if (bagFull) {
            // tickAutoVacuum only runs on multiples of 10 ticks. The 100-tick recheck is also a
            // multiple of 10, so while the bag is full, space is checked every 5 seconds.
            if (tickCount % BAG_SPACE_RECHECK_TICKS == 0
                    && CompanionData.of(this).getInventory().hasEmptyGeneralSlot()) {
                bagFull = false;
                bagFullNoticePending = false;
                ZallaBex.LOGGER.info("[Whispers] bag space freed \u2014 auto-vacuum resumed");
            }
            return;
        }
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
                getBoundingBox().inflate(VACUUM_RADIUS), WhispersEntity::vacuumable);
        int absorbed = 0;
        for (ItemEntity item : items) {
            String pickedId = PickupNearbyGoal.absorbItem(this, item, false);
            // A null id from absorbItem ends the sweep at once, leaving any remaining items for a
            // later sweep.
            if (pickedId == null) return;
            ZallaBex.LOGGER.debug("[Whispers] vacuumed {}", pickedId);
            // At most 3 items per sweep. With a sweep every 10 ticks, that is up to 6 items a
            // second.
            if (++absorbed >= VACUUM_MAX_PER_SWEEP) return;
        }
    }

    public static boolean notPlayerDiscarded(ItemEntity item) {
        // Items whose getOwner() is a player are left alone.
        return !(item.getOwner() instanceof Player);
    }

    /** Alive, non-empty, old enough, and not dropped by a player. */
    public static boolean vacuumable(ItemEntity item) {
        // Items must lie for 60 ticks (3 seconds) before she takes them.
        return item.isAlive() && !item.getItem().isEmpty() && item.getAge() >= VACUUM_SOAK_TICKS
                && notPlayerDiscarded(item);
    }

    public boolean isBagFull() { return bagFull; }

    public boolean isBagFullNoticePending() { return bagFullNoticePending; }

    public void clearBagFullNoticePending() { this.bagFullNoticePending = false; }

    public void onBagFull() {
        if (!bagFull) {
            bagFull = true;
            bagFullNoticePending = true;
            ZallaBex.LOGGER.info("[Whispers] bag full \u2014 auto-vacuum suspended");
        }
    }

    public void requestBagFullNotice() {
        if (bagFull) bagFullNoticePending = true;
    }

    private static final int TORCH_FLAME_INTERVAL_TICKS = 3;

    /** Client-side flame (and occasional smoke) at a torch held in her main hand. */
    private void tickTorchFlame() {
        // A flame appears every 3 ticks. Smoke appears every 12 ticks, which always falls on a
        // flame tick too.
        if (tickCount % TORCH_FLAME_INTERVAL_TICKS != 0) return;
        ItemStack mainhand = getMainHandItem();
        if (!mainhand.is(Items.TORCH)) return;
        double yawRad = yBodyRot * ((float) Math.PI / 180F);
        double sinYaw = Math.sin(yawRad);
        double cosYaw = Math.cos(yawRad);
        double sideSign = getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        double side = 0.35 * sideSign;
        double fwd = 0.45;
        double flameY = 1.3;
        // The flame sits 0.45 forward along her body yaw, 0.35 to the main-arm side and 1.3 above
        // her feet.
        double fx = getX() + cosYaw * side + -sinYaw * fwd;
        double fy = getY() + flameY;
        double fz = getZ() + sinYaw * side + cosYaw * fwd;
        // The jitter is ±0.02 horizontally and ±0.01 vertically.
        double jx = (random.nextDouble() - 0.5) * 0.04;
        double jy = (random.nextDouble() - 0.5) * 0.02;
        double jz = (random.nextDouble() - 0.5) * 0.04;
        level().addParticle(ParticleTypes.FLAME, fx + jx, fy + jy, fz + jz, 0.0, 0.0, 0.0);
        if (tickCount % 12 == 0) {
            level().addParticle(ParticleTypes.SMOKE, fx, fy + 0.05, fz, 0.0, 0.015, 0.0);
        }
    }

    /** Client-side END_ROD puffs above her head while thinking. */
    private void tickThinkingParticles() {
        if (!isThinking()) return;
        if (tickCount % THINKING_PARTICLE_INTERVAL_TICKS != 0) return;
        // A puff every 5 ticks, at a random point within 0.25 of her centre and 1.9 above her
        // feet.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = random.nextDouble() * 0.25;
        double px = getX() + Math.cos(angle) * radius;
        double py = getY() + 1.9;
        double pz = getZ() + Math.sin(angle) * radius;
        level().addParticle(ParticleTypes.END_ROD, px, py, pz, 0.0, 0.02, 0.0);
    }

    public void setHandsStowed(boolean stowed) {
        this.handsStowed = stowed;
    }

    public void drawToMainHand(ItemStack inventoryStack) {
        setItemSlot(EquipmentSlot.MAINHAND, inventoryStack.copy());
        // The copy is placed in her hand on both sides. The offhand bookkeeping below is
        // server-only because it reads CompanionData.
        if (level().isClientSide()) return;
        // The offhand test below compares by reference, so only the very stack held in slot 4
        // counts, not an equal copy.
        CompanionInventory inv = CompanionData.of(this).getInventory();
        // Slot 4 is the offhand row of her inventory.
        offhandInMainHand = !inventoryStack.isEmpty()
                && inventoryStack == inv.getStackInSlot(4);
        syncOffhandFromInventory(inv);
    }

    // Inventory slots 0-3 are armor (head, chest, legs, feet), slot 4 is the offhand.
    private void syncEquipmentFromInventory(CompanionInventory inv) {
        applyEquipmentSlot(EquipmentSlot.HEAD, inv.getStackInSlot(0));
        applyEquipmentSlot(EquipmentSlot.CHEST, inv.getStackInSlot(1));
        applyEquipmentSlot(EquipmentSlot.LEGS, inv.getStackInSlot(2));
        applyEquipmentSlot(EquipmentSlot.FEET, inv.getStackInSlot(3));
        syncOffhandFromInventory(inv);
    }

    private void syncOffhandFromInventory(CompanionInventory inv) {
        // While hands are stowed, the offhand slot keeps whatever it shows, even on the periodic
        // sync.
        if (handsStowed) return;
        ItemStack offhand = inv.getStackInSlot(4);
        // Once her main hand holds something other than the offhand item, the loan is over, and
        // the offhand slot shows its item again.
        if (offhandInMainHand && !ItemStack.isSameItem(getMainHandItem(), offhand)) {
            offhandInMainHand = false;
        }
        // Instruments and an offhand lent to the main hand aren't shown in the offhand.
        boolean hidden = offhandInMainHand || MelodiesCompat.isInstrument(offhand);
        applyEquipmentSlot(EquipmentSlot.OFFHAND, hidden ? ItemStack.EMPTY : offhand);
    }

    private void clearLeftoverInstrument() {
        // An instrument still in hand after a performance is removed on the next equipment sync.
        if (!performingMusic && MelodiesCompat.isInstrument(getMainHandItem())) {
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            ZallaBex.LOGGER.info("[Music] cleared a leftover instrument from her hand");
        }
    }

    private void applyEquipmentSlot(EquipmentSlot slot, ItemStack desired) {
        ItemStack current = getItemBySlot(slot);
        // The slot is only written when item, count or components differ, so the 5-tick sync
        // doesn't replace unchanged gear.
        if (!ItemStack.matches(current, desired)) {
            setItemSlot(slot, desired.copy());
        }
    }

    // ---- Music ----

    @Nullable
    private MusicRequest pendingMusic = null;

    private boolean performingMusic = false;

    private boolean composingSong = false;

    private boolean answeringPhrase = false;

    /** Game tick of the last music end. */
    private long lastMusicEndedAt = Long.MIN_VALUE / 2;

    public boolean isSeated() {
        PendingAction pa = getPendingAction();
        if (pa == null || pa.verb() != com.zallabex.ai.ActionVerb.SIT) return false;
        net.minecraft.world.entity.Entity v = getVehicle();
        // Both a SIT order and a seat or casual swing vehicle are needed.
        return v instanceof com.zallabex.entity.SeatEntity || com.zallabex.compat.SwingSeatCompat.isCasualSwingVehicle(v);
    }

    @Nullable
    public MusicRequest getPendingMusic() { return pendingMusic; }

    public void setPendingMusic(@Nullable MusicRequest r) { this.pendingMusic = r; }

    public boolean isPerformingMusic() { return performingMusic; }

    public void setPerformingMusic(boolean v) { this.performingMusic = v; }

    public boolean isComposingSong() { return composingSong; }

    public void setComposingSong(boolean v) { this.composingSong = v; }

    public boolean isAnsweringPhrase() { return answeringPhrase; }

    public void setAnsweringPhrase(boolean v) { this.answeringPhrase = v; }

    public void markMusicEnded() { this.lastMusicEndedAt = level().getGameTime(); }

    /**
     * True when a music request exists and she is performing, or a
     * PLAY_MUSIC pending action has not yet expired.
     */
    public boolean hasMusicRequest() {
        if (pendingMusic == null) return false;
        if (performingMusic) return true;
        PendingAction pa = pendingAction;
        // The PLAY_MUSIC action still counts on its expiry tick.
        return pa != null
                && pa.verb() == com.zallabex.ai.ActionVerb.PLAY_MUSIC
                && level().getGameTime() <= pa.expiresAt();
    }

    /**
     * This uses the same halved-minimum sentinel as the defend and knockback ticks, until
     * markMusicEnded() first runs.
     */
    public long getLastMusicEndedAt() { return lastMusicEndedAt; }

    /** Music status text. Null when idle. */
    @Nullable
    public String musicState() {
        // The returned string is "along:<title>", "answering" or "playing:<title>" while
        // performing, then "composing". Performing takes precedence.
        if (performingMusic && pendingMusic != null) {
            if (pendingMusic.kind() == MusicRequest.Kind.ALONG) {
                var t = com.zallabex.music.Ensemble.alongTitle(pendingMusic.partner());
                return "along:" + (t != null ? t : pendingMusic.title());
            }
            if (pendingMusic.kind() == MusicRequest.Kind.ANSWER) {
                return "answering";
            }
            return "playing:" + pendingMusic.title();
        }
        if (composingSong) return "composing";
        return null;
    }

    /** While set, isPassenger() reports false. */
    boolean renderSuppressRiding = false;

    @Override
    public boolean isPassenger() {
        // Everything in this class that asks isPassenger() also sees false while this is set. That
        // includes the vehicle check in tick(), the early return in rideTick and dropEverything's
        // dismount.
        if (renderSuppressRiding) return false;
        return super.isPassenger();
    }

    /** While set, tick() doesn't pull her off an unauthorised vehicle. */
    private boolean expectingSwingMount = false;

    /** A vehicle she's allowed to ride besides seats and players. */
    @Nullable
    private Entity intentionalVehicle = null;

    public void setExpectingSwingMount(boolean expecting) {
        this.expectingSwingMount = expecting;
    }

    public void setIntentionalVehicle(@Nullable Entity v) {
        this.intentionalVehicle = v;
    }

    // ---- Carry autonav (CarryPlayerGoal) ----

    @Nullable
    private BlockPos carryAutoNavTarget = null;
    @Nullable
    private Vec3 carryLanding = null;
    private static final int DISMOUNT_SEARCH_LIMIT = 64;
    private static final double HUG_FORWARD_OFFSET = 0.55;
    private static final double PLAYER_RIDE_ANCHOR = 0.6;
    public static final double HOLD_HAND_SIDE_OFFSET = 0.9;
    private static final double CARRY_Y_OFFSET = 0.75;
    private static final double CARRY_FORWARD_OFFSET = 0.4;
    private static final double CARRY_SIDE_OFFSET = 0.0;
    private static final float CARRY_SPEED = 0.25F;
    private static final double FLY_HOME_SPEED = 0.8;
    private static final double FLY_HOME_SPEED_GENTLE = 0.3;

    public void setCarryAutoNav(@Nullable BlockPos pos) {
        carryAutoNavTarget = pos;
        carryLanding = null;
        // Only the on/off state is synced. The target and landing stay on the server. Changing the
        // target always drops the old landing spot.
        entityData.set(DATA_CARRY_AUTONAV, pos != null);
    }

    @Nullable
    public BlockPos getCarryAutoNav() { return carryAutoNavTarget; }

    public void clearCarryAutoNav() { setCarryAutoNav(null); }

    public boolean isCarryAutoNav() {
        return entityData.get(DATA_CARRY_AUTONAV);
    }

    @Nullable
    public Vec3 getCarryLanding() { return carryLanding; }

    public void setCarryLanding(Vec3 landing) { this.carryLanding = landing; }

    /** Start flying the carried player home, if their home is in this dimension. */
    public boolean tryCarryHome() {
        if (!isVehicle()) return false;
        // Only the first passenger is considered, and only when it is a server player.
        if (getFirstPassenger() instanceof ServerPlayer sp) {
            HomeResolution home = resolveHome(sp);
            if (home == null) return false;
            // Homes in another dimension are refused, because autonav only flies within this
            // level.
            if (!home.dim().equals(level().dimension().location())) return false;
            setCarryAutoNav(home.pos());
            ZallaBex.LOGGER.info("[Carry] fly home \u2192 {}", home.pos());
            return true;
        }
        return false;
    }

    public boolean dismountsUnderwater() {
        return false;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Try her side matching the passenger's main arm, then the other side, front and back.
        float side = passenger.getMainArm() == HumanoidArm.RIGHT ? 90.0F : -90.0F;
        // Sides are tried first, the one matching the passenger's main arm first, then front (0°)
        // and back (180°).
        for (float turn : new float[]{side, -side, 0.0F, 180.0F}) {
            Vec3 dir = getCollisionHorizontalEscapeVector(getBbWidth(), passenger.getBbWidth(), getYRot() + turn);
            Vec3 spot = dismountBeside(dir, passenger);
            if (spot != null) return spot;
        }
        // Otherwise stand where she is, else search down (water counts) until solid, then up.
        CarryTerrain terrain = new CarryTerrain(level());
        BlockPos feet = blockPosition();
        Vec3 here = terrain.standAt(feet);
        if (here != null) return here;
        BlockPos.MutableBlockPos p = feet.mutable();
        for (int i = 0; i < DISMOUNT_SEARCH_LIMIT; i++) {
            p.move(Direction.DOWN);
            // Going down, water counts as a landing spot and is returned at once.
            if (level().getFluidState(p).is(FluidTags.WATER)) {
                return Vec3.atBottomCenterOf(p);
            }
            Vec3 spot = terrain.standAt(p);
            if (spot != null) return spot;
            // The downward search stops at the first block with collision, so it never looks
            // through a floor.
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) break;
        }
        // The upward search restarts from her feet and covers up to 64 blocks.
        p.set(feet);
        for (int i = 0; i < DISMOUNT_SEARCH_LIMIT; i++) {
            p.move(Direction.UP);
            Vec3 spot = terrain.standAt(p);
            if (spot != null) return spot;
        }
        // If all searches fail, the passenger gets off where she is.
        return position();
    }

    /** First valid dismount spot in the given direction, up to a little above her head. */
    @Nullable
    private Vec3 dismountBeside(Vec3 dir, LivingEntity passenger) {
        double x = getX() + dir.x;
        double z = getZ() + dir.z;
        // The scan runs from her feet to 0.75 above the top of her box.
        double top = getBoundingBox().maxY + 0.75;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Pose pose : passenger.getDismountPoses()) {
            // Each pose restarts the scan from her feet.
            p.set(x, getBoundingBox().minY, z);
            while (p.getY() < top) {
                double floor = level().getBlockFloorHeight(p);
                if (p.getY() + floor > top) break;
                if (DismountHelper.isBlockFloorValid(floor)) {
                    Vec3 spot = new Vec3(x, p.getY() + floor, z);
                    if (DismountHelper.canDismountTo(level(), passenger,
                            passenger.getLocalBoundsForPose(pose).move(spot))) {
                        // As a side effect, the passenger is put in the pose that fit.
                        passenger.setPose(pose);
                        return spot;
                    }
                }
                p.move(Direction.UP);
            }
        }
        return null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        if (passenger instanceof Player) {
            if (getGesture() == GESTURE_HUG) {
                // For a hug, only the 0.55 forward offset scales. The 0.6 height is added after
                // scaling.
                return new Vec3(0.0, 0.0, HUG_FORWARD_OFFSET).yRot(-yBodyRot * ((float) Math.PI / 180F))
                        .scale(scale).add(0.0, PLAYER_RIDE_ANCHOR, 0.0);
            }
            // For a carry, the whole offset is rotated by her body yaw and scaled. At scale 1 and
            // yaw 0 the point is (0, 0.75, 0.4).
            return new Vec3(CARRY_SIDE_OFFSET, CARRY_Y_OFFSET, CARRY_FORWARD_OFFSET)
                    .yRot(-yBodyRot * ((float) Math.PI / 180F)).scale(scale);
        }
        return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }

    @Override
    public boolean shouldRiderSit() {
        // A hugged player stays standing; any other rider sits.
        return getGesture() != GESTURE_HUG;
    }

    /** A riding player steers her, except during autonav or a hug. */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // With no controlling passenger, travel() falls to autonav or normal movement, so a player
        // can't steer during autonav or a hug.
        if (isCarryAutoNav()) return null;
        if (getGesture() == GESTURE_HUG) return null;
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (getControllingPassenger() instanceof Player rider) {
            setYRot(rider.getYRot());
            yRotO = getYRot();
            setXRot(rider.getXRot() * 0.5F);
            setRot(getYRot(), getXRot());
            yBodyRot = getYRot();
            yHeadRot = yBodyRot;
            // Sideways input is halved.
            float strafe = rider.xxa * 0.5F;
            float forward = rider.zza;
            // Backward input is cut to a quarter, so a rider backs her up at 25% of forward speed.
            if (forward <= 0.0F) forward *= 0.25F;
            setSpeed(CARRY_SPEED);
            if (rider.isCreative()) {
                // Creative riders fly along their look pitch.
                setNoGravity(true);
                float vertical = 0.0F;
                if (forward > 0.0F) {
                    // Creative riders climb or dive along their look pitch, only while pressing
                    // forward. Example: pitch -30 gives -sin(-30°) = 0.5, so vertical is 0.25 *
                    // forward.
                    vertical = -Mth.sin(rider.getXRot() * ((float) Math.PI / 180F)) * forward * 0.5F;
                }
                super.travel(new Vec3(strafe, vertical, forward));
            } else {
                super.travel(new Vec3(strafe, travelVector.y, forward));
            }
        } else if (isVehicle() && carryAutoNavTarget != null) {
            // Autonav flight toward the landing spot (or the target), ignoring collisions.
            setNoGravity(true);
            Vec3 to = carryLanding != null ? carryLanding : Vec3.atBottomCenterOf(carryAutoNavTarget);
            // In WEAK combat mode she flies home at 0.3 instead of 0.8. An unowned entity or the
            // client always counts as WEAK.
            double flySpeed = getCombatMode() == CompanionData.CombatMode.WEAK ? FLY_HOME_SPEED_GENTLE : FLY_HOME_SPEED;
            // CarryFlight.step returns the velocity for this tick as {x, y, z}, and it is written
            // straight into delta movement. super.travel then gets no input of its own.
            double[] v = CarryFlight.step(new CarryTerrain(level()), getX(), getY(), getZ(), to.x, to.y, to.z, flySpeed);
            setDeltaMovement(v[0], v[1], v[2]);
            // noPhysics is true only during this one travel call, so the autonav flight passes
            // through blocks. Ground movement on the next tick collides as normal.
            noPhysics = true;
            super.travel(Vec3.ZERO);
            noPhysics = false;
        } else {
            // Gravity is turned back on here because both riding branches may have switched it
            // off.
            setNoGravity(false);
            super.travel(travelVector);
        }
    }

    @Override
    public void rideTick() {
        // Holding hands: ride a player but walk beside them on the side she's already on.
        if (getVehicle() instanceof Player p && getGesture() == GESTURE_HOLD_HAND) {
            setDeltaMovement(Vec3.ZERO);
            // This repeats the first steps of the base rideTick: zero the motion, then run a full
            // tick. Her position is then set by the code below instead of the vehicle's
            // positionRider.
            tick();
            // tick() can end the ride, for example through discard() in the dedup sweep. When that
            // happens, stop before moving her next to a player who no longer carries her.
            if (!isPassenger()) return;
            float yawRad = p.yBodyRot * ((float) Math.PI / 180F);
            double rx = -Mth.cos(yawRad);
            double rz = -Mth.sin(yawRad);
            double relX = getX() - p.getX();
            double relZ = getZ() - p.getZ();
            // The sign is the dot product of her offset from the player with (-cos yaw, -sin yaw),
            // so she stays on whichever side she is already on. Example: the player's yBodyRot is
            // 0, so the vector is (-1, 0). With her at relX -0.5 the dot product is 0.5, which
            // gives side +1, and she stays on the -x side.
            double side = relX * rx + relZ * rz >= 0.0 ? 1.0 : -1.0;
            // The gap grows with the average of both scales. At scale 1 for both it is 0.9 * (1 +
            // 1) * 0.5 = 0.9 blocks.
            double offset = HOLD_HAND_SIDE_OFFSET * (p.getScale() + getScale()) * 0.5;
            setPos(p.getX() + rx * offset * side, p.getY(), p.getZ() + rz * offset * side);
            // She is placed by setPos every tick instead of moving, so fall distance is reset here
            // to keep it from building up.
            fallDistance = 0.0F;
            // This drives her walk animation from the position change, because no travel() call
            // moves her while she holds hands.
            calculateEntityAnimation(false);
            setOnGround(p.onGround());
            // Her body turns at most 15 degrees per tick toward the player's body yaw, so a sharp
            // turn by the player takes several ticks to follow.
            float yaw = Mth.approachDegrees(yBodyRot, p.yBodyRot, 15.0F);
            setYRot(yaw);
            yBodyRot = yaw;
            return;
        }
        super.rideTick();
    }

    @Override
    protected void registerGoals() {
        // A lower number means higher priority. Goals on the same number don't interrupt each
        // other once running. Goals with a lower number can take over their flags.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(0, new HealPlayerGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        goalSelector.addGoal(1, new OpenBarrierGoal(this));
        goalSelector.addGoal(1, new DefendPlayerGoal(this));
        goalSelector.addGoal(2, new com.zallabex.ai.actions.LeadPlayerHomeGoal(this));
        goalSelector.addGoal(2, new HitBackGoal(this));
        goalSelector.addGoal(3, new FollowPlayerGoal(this, 1.0, 8.0f, 5.0f, 12.0f));
        goalSelector.addGoal(4, new PersonalSpaceGoal(this, 2.5F, 5.0F, 0.6));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.MineCooperativelyGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.BuildPatternGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.BuildStructureGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.HandoverItemGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.ReturnFoodGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.SleepWithPlayerGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.SitGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.DrunkLieGoal(this));
        goalSelector.addGoal(3, new com.zallabex.ai.actions.CarryPlayerGoal(this));
        goalSelector.addGoal(3, new HugGoal(this));
        goalSelector.addGoal(3, new KissGoal(this));
        goalSelector.addGoal(3, new HoldHandGoal(this));
        goalSelector.addGoal(3, new PatPlayerGoal(this));
        goalSelector.addGoal(3, new PlayMusicGoal(this));
        goalSelector.addGoal(3, new FishGoal(this));
        goalSelector.addGoal(3, new FarmGoal(this));
        goalSelector.addGoal(3, new CraftItemGoal(this));
        goalSelector.addGoal(3, new CookGoal(this));
        goalSelector.addGoal(3, new ServeFeastGoal(this));
        goalSelector.addGoal(3, new PourDrinkGoal(this));
        goalSelector.addGoal(2, new HuntForCommissionGoal(this));
        goalSelector.addGoal(2, new GatherForCommissionGoal(this));
        goalSelector.addGoal(2, new BagFullNoticeGoal(this));
        goalSelector.addGoal(4, new PickupNearbyGoal(this));
        goalSelector.addGoal(5, new AutoVacuumGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // ---- Pending-action channel ----

    @Nullable
    public PendingAction getPendingAction() { return pendingAction; }

    public void setPendingAction(@Nullable PendingAction action) {
        this.pendingAction = action;
        if (action != null) com.zallabex.ZallaBex.LOGGER.info(
                "[Whispers] pendingAction set: verb={} param={} expiresIn={}t",
                action.verb(), action.param(), (action.expiresAt() - level().getGameTime()));
    }

    /** Halt everything she's running — goals, riding, sleep, navigation and her
     *  pending action. Follow-mode is not touched. */
    public void dropEverything() {
        setInterruptedMineCategory(null);
        setLeadInterruptedByCombat(false);
        // Clear pending action.
        setPendingAction(null);
        // Stop every running goal.
        for (var g : goalSelector.getAvailableGoals()) {
            // The pending action has already been cleared before this loop, so goals stopped here
            // see none.
            if (g.isRunning()) g.stop();
        }
        // Dismount + stop sleeping.
        if (isPassenger()) stopRiding();
        // Sleep is stopped after the dismount.
        if (isSleeping()) stopSleeping();
        // Navigation.
        getNavigation().stop();
    }

    /**
     * Home resolver. Source priority:
     *   1. Explicit home from CompanionData (server only)
     *   2. The player's respawn position
     * Returns {@code null} when neither is available.
     */
    public record HomeResolution(BlockPos pos, ResourceLocation dim, String source) {}

    @Nullable
    public HomeResolution resolveHome(net.minecraft.server.level.ServerPlayer player) {
        if (!level().isClientSide()) {
            CompanionData data = CompanionData.of(this);
            BlockPos whispersPos = data.getHome();
            ResourceLocation whispersDim = data.getHomeDim();
            // An explicit home needs both a position and a dimension. On the client, this source
            // is skipped.
            if (whispersPos != null && whispersDim != null) {
                return new HomeResolution(whispersPos, whispersDim, "explicit");
            }
        }
        // The fallback is the player's respawn point. A null is returned when the player has none.
        BlockPos bedPos = player.getRespawnPosition();
        if (bedPos != null) {
            ResourceLocation bedDim = player.getRespawnDimension().location();
            return new HomeResolution(bedPos, bedDim, "bed");
        }
        return null;
    }

    public boolean isLeadInterruptedByCombat() { return leadInterruptedByCombat; }

    public void setLeadInterruptedByCombat(boolean b) { this.leadInterruptedByCombat = b; }

    /**
     * The sentinels start at Long.MIN_VALUE / 2, not MIN_VALUE. That way "now - tick" stays
     * positive instead of overflowing, and any cooldown check sees the event as long past.
     */
    public long getLastDefendGiveUpTick() { return lastDefendGiveUpTick; }

    public void setLastDefendGiveUpTick(long tick) { this.lastDefendGiveUpTick = tick; }

    public long getLastKnockbackTick() { return lastKnockbackTick; }

    public void setLastKnockbackTick(long tick) { this.lastKnockbackTick = tick; }

    @Nullable
    public Mob getPlayerAttackTarget() { return playerAttackTarget; }

    public void setPlayerAttackTarget(@Nullable Mob m) { this.playerAttackTarget = m; }

    private static final double OWN_WEAPON_DAMAGE_RATIO = 0.4;

    /**
     * Set her base ATTACK_DAMAGE from the player's, minus 0.6 of her own
     * mainhand item's attack bonus, never below 1.
     */
    public void syncAttackFromPlayer(ServerPlayer player) {
        double base = player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);

        double ownWeaponDiff = mainhandAttackBonus(getMainHandItem());
        // Her own weapon's modifiers still add onto this base as normal mainhand equipment. The
        // result is player damage plus 0.4 of her weapon bonus. Example: the player has 7 and her
        // item bonus is 5, so the base is 7 - 3 = 4 and her attribute is 4 + 5 = 9. When the floor
        // of 1 applies, that total no longer holds.
        double offset = 0.6 * ownWeaponDiff;
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                .setBaseValue(Math.max(1.0, base - offset));
    }

    /** Sum of an item's ATTACK_DAMAGE modifier amounts in the MAINHAND slot. */
    private static double mainhandAttackBonus(ItemStack stack) {
        // A one-element array, because the lambda can't assign to a local variable.
        final double[] sum = {0.0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attr, mod) -> {
            // Only ATTACK_DAMAGE modifiers are counted. Their amounts are summed whatever their
            // operation.
            if (attr.value() == net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE.value()) {
                sum[0] += mod.amount();
            }
        });
        return sum[0];
    }

    // ---- Interaction ----

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (level().isClientSide()) return InteractionResult.sidedSuccess(true);
        // Not your companion: refused.
        if (player instanceof ServerPlayer sp
                && com.zallabex.presence.CompanionRoster.refuseStranger(this, sp, "touch")) {
            return InteractionResult.sidedSuccess(false);
        }
        // The size-1 copy below is what gets passed on as a gift, even if the handler shrinks the
        // held stack.
        ItemStack held = player.getItemInHand(hand);
        // Single-item snapshot of the held stack, taken before any branch can change it.
        ItemStack full = held.copyWithCount(1);
        // Sneak + empty hand → open her accessory slots.
        if (player.isShiftKeyDown() && held.isEmpty() && player instanceof ServerPlayer spWear) {
            // If the slots screen doesn't open, the click falls through to the branches below.
            if (com.zallabex.compat.AccessoriesCompat.openSlotsScreen(spWear, this)) {
                return InteractionResult.sidedSuccess(false);
            }
        }
        // Ring first, then food, then a wearable gift; otherwise open the hub screen.
        if (!held.isEmpty() && com.zallabex.marriage.MarriageHandler.isMarriageRing(held)
                && player instanceof ServerPlayer sp2) {
            com.zallabex.marriage.MarriageHandler.onRingOffered(sp2, this, held, hand);
        } else if (com.zallabex.feeding.FeedHandler.offers(held)
                && player instanceof ServerPlayer sp) {
            com.zallabex.feeding.FeedHandler.onFed(sp, this, held, hand);
        } else if (!held.isEmpty() && !(held.getItem() instanceof ArmorItem)
                && player instanceof ServerPlayer sp3
                && com.zallabex.compat.AccessoriesCompat.tryEquip(this, sp3, held)) {
            com.zallabex.gifting.GiftHandler.deliverWornGift(sp3, this, full);
        } else if (player instanceof ServerPlayer sp4) {
            MinecraftServer server = level().getServer();
            if (server != null) {
                com.zallabex.net.packets.HubStatePayload snap =
                        com.zallabex.companion.CompanionOps.buildSnapshot(server, sp4);
                PacketDistributor.sendToPlayer(sp4, snap);
            }
        }
        return InteractionResult.sidedSuccess(false);
    }

    // ---- Customization ----

    /**
     * Invulnerable to everything except {@code GENERIC_KILL} damage.
     */
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Only GENERIC_KILL gets through, the type used by the kill command.
        if (source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)) return false;
        return true;
    }

    /** Prevent despawning. */
    @Override
    public void checkDespawn() {
    }

    /** Other entities can't push her. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** Never despawn her no matter how far away. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected void dropEquipment() {
        // Nothing drops; her gear stays in her inventory.
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Chunk loading and the drop catch are released only on destroying removals, not on unload
        // or dimension change.
        if (!level().isClientSide() && reason.shouldDestroy()) {
            com.zallabex.presence.CompanionChunkLoader.releaseAll(this);
            com.zallabex.ai.actions.DropCatch.close(this);
        }
        // Take off her equipped accessories and stash them for her next spawn.
        if (!level().isClientSide() && reason.shouldDestroy() && ownerId() != null) {
            var worn = com.zallabex.compat.AccessoriesCompat.takeAllEquipped(this);
            if (!worn.isEmpty()) {
                CompanionData.of(this).stashAccessories(worn);
                com.zallabex.ZallaBex.LOGGER.info(
                        "[Whispers][accessories] stashed {} worn accessory(ies) for next spawn", worn.size());
            }
        }
        // The cleanup above runs before super.remove, while she is still in the level.
        super.remove(reason);
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Discarded instead of dying.
        discard();
    }
}
