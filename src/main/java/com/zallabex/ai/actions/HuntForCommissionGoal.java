package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;
import com.zallabex.presence.VirtualExpedition;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Autonomous hunting for a commission. The WhispersEntity smart-relocates to the nearest
 * area with matching mobs, scans with progressive roaming, and kills them.
 * Also collects item drops and completes the commission after timeout.
 */
public class HuntForCommissionGoal extends Goal {

    private static final double SCAN_RADIUS = 32.0;
    private static final double ATTACK_RANGE_SQR = 4.0;
    private static final double MOVE_SPEED = 1.4;
    private static final int WEAK_ATTACK_COOLDOWN_TICKS = 6;
    private static final int STRONG_ATTACK_COOLDOWN_TICKS = 4;

    /** Weak-mode sweeps up to N additional matching targets with part of the hit. */
    private static final double WEAK_SWEEP_RADIUS = 2.5;
    private static final double STRONG_SWEEP_RADIUS = 4.0;
    private static final int WEAK_SWEEP_MAX_TARGETS = 3;
    /** Fraction of (buffed) attack damage applied to sweep targets in weak mode. */
    private static final float WEAK_SWEEP_DAMAGE_RATIO = 0.6f;
    /** Strong mode overwhelms each target with a heavy player-side hit. */
    private static final float STRONG_HIT_DAMAGE = 999f;

    /** Weak mode only re-syncs combat stats periodically, not every tick. */
    private static final int PLAYER_ATTACK_SYNC_INTERVAL_TICKS = 20;
    private static final double COLLECT_RADIUS = 8.0;
    private static final int POST_KILL_COLLECT_TICKS = 20;                     // 1 sec linger for drops
    /** Ranged shots take time to fly; the linger covers the walk to the kill site, not just drops. */
    private static final int RANGED_POST_KILL_COLLECT_TICKS = 80;              // 4 sec

    /** Stuck detection: no commission progress for this many ticks → return to player. */
    private static final long STUCK_TIMEOUT_TICKS = 4800L;                     // 4 min
    /** Total hunt timeout. */
    private static final long TOTAL_TIMEOUT_TICKS = 36000L;                    // 30 min

    /** Throttle: 90 seconds in ms between progress reactions. */
    private static final long PROGRESS_COOLDOWN_MS = 90_000L;
    private static final float PROGRESS_FIRE_CHANCE = 0.7f;
    /** Progressive roaming radius stays small. */
    private static final int MICRO_ROAM_RADIUS = 30;
    private static final int MICRO_ROAM_STEP = 15;
    /** After this many empty scans, smart-relocate via ResourceLocator. */
    private static final int EMPTY_SCANS_BEFORE_RELOCATE = 5;

    /** Per-scan interval: WhispersEntity scans for targets every 3 seconds (60 ticks). */
    private static final int SCAN_INTERVAL_TICKS = 60;

    private final WhispersEntity mob;
    private final Random random = new Random();

    @Nullable private Mob targetMob;
    private int attackCooldown;
    private int postKillTicks;
    @Nullable private BlockPos roamTarget;
    private int emptyScans;
    private int relocateCount;
    private int scanCooldown;
    /** Set when no matching area could be located at start. */
    private boolean unreachable;
    private ItemStack savedMainhand = ItemStack.EMPTY;
    private boolean weaponDrawn;

    /** The hunt's safety shell — ranged when the bow and prey allow, melee otherwise. */
    private boolean rangedMode;
    private final RangedCombat ranged = new RangedCombat();

    // ── Progress tracking ───────────────────────────────────────────
    private int lastMilestonePercent;          // last 25% milestone fired (0/25/50/75)
    private long lastProgressFireMs;           // throttle

    public HuntForCommissionGoal(WhispersEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide()) return false;
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(mob);
        return data.hasCommission() && data.isCommissionActive()
                && "hunt".equals(data.getCommissionKind());
    }

    @Override
    public boolean canContinueToUse() {
        // The hunt runs exactly as long as a hunt commission is held and active. Once it is
        // cleared or paused, stop() restores the weapon and releases chunk tickets.
        return canUse();
    }

    @Override
    public void start() {
        targetMob = null;
        attackCooldown = 0;
        postKillTicks = 0;
        roamTarget = null;
        emptyScans = 0;
        relocateCount = 0;
        scanCooldown = 0;
        unreachable = false;
        weaponDrawn = false;
        lastMilestonePercent = 0;
        // Counts as a recent reaction, so no progress line can fire in the first 90 seconds of a
        // hunt.
        lastProgressFireMs = System.currentTimeMillis();

        // Virtual expedition trigger
        if (tryEnterVirtualMode()) return;

        // Set as combat owner so playerAttributedAttack() works
        ServerPlayer player = findPlayer(mob.level().getServer());
        if (player != null) {
            mob.setCombatOwner(player);
        }

        // Choose the safety shell before moving: ranged when the bow fits the prey.
        drawBestWeapon();

        // Smart-relocate from current position
        if (!smartRelocate()) {
            // Can't find any matching area — mark unreachable, tick() will retry virtual.
            unreachable = true;
        }
    }

    @Override
    public void stop() {
        restoreWeapon();
        mob.setCombatOwner(null);
        mob.getNavigation().stop();
        CompanionChunkLoader.releaseAll(mob);
        targetMob = null;
        roamTarget = null;
    }

    @Override
    public void tick() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;

        CompanionData data = CompanionData.of(mob);

        // No matching area was found in start() — check if we should retry via virtual mode.
        if (unreachable) {
            // Cleared first, so this branch runs at most once per start().
            unreachable = false;  // only retry once
            String target = data.getCommissionTarget();
            if (target != null && ResourceLocator.resolveVirtualDrop(target, "hunt") != null) {
                ZallaBex.LOGGER.info("[Commission] '{}' not huntable here — falling back to virtual hunt", target);
                // start() drew a weapon before the locate failed, so it is put back before
                // departing.
                restoreWeapon();
                enterVirtualMode(data, server, target);
                return;
            }
            // Real failure — return to player with a reason.
            String reason = String.format(
                    "Cannot reach %s from here — it likely requires a different dimension.", target);
            ZallaBex.LOGGER.info("[Commission] unreachable target: {}", target);
            stuckReturn(data, server, reason);
            return;
        }

        // Already on virtual expedition
        if (data.isOnVirtualExpedition()) return;

        // Keep chunk forceloads warm
        CompanionChunkLoader.updateChunkTickets(mob);

        // Every timing stamp in this goal uses the overworld's game time, so the companion's
        // dimension never changes the clock.
        long gameTime = server.overworld().getGameTime();

        // ── Timeout check ────────────────────────────────────────────
        if (data.getCommissionStartedAtTick() == 0 && data.isCommissionActive()) {
            data.setCommissionStartedAtTick(gameTime);
            data.setCommissionLastProgressTick(gameTime);
        }
        long startAt = data.getCommissionStartedAtTick();
        if (startAt > 0 && gameTime - startAt >= TOTAL_TIMEOUT_TICKS) {
            ZallaBex.LOGGER.info("[Commission] timed out after 30 min — collected {}/{}",
                    data.getCommissionCollected(), data.getCommissionQuota());
            completeCommission(data, server);
            return;
        }

        // ── Stuck check ──────────────────────────────────────────────
        long lastProg = data.getCommissionLastProgressTick();
        if (lastProg > 0 && gameTime - lastProg >= STUCK_TIMEOUT_TICKS) {
            ZallaBex.LOGGER.info("[Commission] stuck — 0 progress for 4 min, returning");
            stuckReturn(data, server);
            return;
        }

        // Post-kill: wait for drops to be collected
        if (postKillTicks > 0) {
            // While lingering after a kill, no new target is sought. Only drop pickup and the
            // quota check run.
            postKillTicks--;
            collectNearbyDrops(data);
            if (data.getCommissionCollected() >= data.getCommissionQuota()) {
                completeCommission(data, server);
            }
            return;
        }

        // Collect any nearby item drops
        collectNearbyDrops(data);

        // Progress milestone check (25/50/75%)
        checkProgressMilestone(data, server);

        // Quota met from drops pickup
        if (data.getCommissionCollected() >= data.getCommissionQuota()) {
            completeCommission(data, server);
            return;
        }

        // Attack existing target
        if (targetMob != null && targetMob.isAlive()) {
            CompanionData.CombatMode mode = mob.getCombatMode();
            // Keep the companion's combat stats in sync with the player's buffs, throttled.
            if (mode == CompanionData.CombatMode.WEAK
                    && mob.tickCount % PLAYER_ATTACK_SYNC_INTERVAL_TICKS == 0) {
                ServerPlayer player = findPlayer(server);
                if (player != null) mob.syncAttackFromPlayer(player);
            }
            mob.getLookControl().setLookAt(targetMob);
            if (rangedMode) {
                // Safety shell: ranged engagement, carrying the combat mode onto the shot.
                ranged.tickEngagement(mob, targetMob, mode, MOVE_SPEED);
                // Ranged mode returns here, so the melee cooldown and sweep never run for it.
                return;
            }

            double dist = mob.distanceToSqr(targetMob);
            if (dist > ATTACK_RANGE_SQR) {
                mob.getNavigation().moveTo(targetMob, MOVE_SPEED);
            } else {
                mob.getNavigation().stop();
                if (attackCooldown <= 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    if (mode == CompanionData.CombatMode.STRONG) {
                        // Strong mode: the player's full hit lands on the target.
                        targetMob.hurt(mob.playerAttributedAttack(), STRONG_HIT_DAMAGE);
                    } else {
                        // Weak mode: the companion's own buffed swing.
                        mob.doHurtTarget(targetMob);
                    }
                    // Runs even if the main hit just killed the target, since only the target's
                    // bounding box is needed.
                    sweepNearbyTargets(mode, data.getCommissionTarget());
                    attackCooldown = mode == CompanionData.CombatMode.STRONG
                            ? STRONG_ATTACK_COOLDOWN_TICKS : WEAK_ATTACK_COOLDOWN_TICKS;
                }
            }
            // Decremented on the same tick a hit sets it, so hits land every 4 ticks in STRONG
            // mode and every 6 in WEAK. The count keeps dropping while walking toward the target.
            if (attackCooldown > 0) attackCooldown--;
            return;
        }

        // Target lost — check if dead or gone
        if (targetMob != null) {
            // Ranged kills can be far away, so the linger is 80 ticks instead of 20. That covers
            // walking to the kill site.
            postKillTicks = rangedMode ? RANGED_POST_KILL_COLLECT_TICKS : POST_KILL_COLLECT_TICKS;
            // Move to the death site so the shared drop-pickup sweep reaches the loot.
            if (rangedMode) {
                // Walks to the corpse's last position so the 8-block pickup sweep can reach the
                // loot.
                mob.getNavigation().moveTo(
                        targetMob.getX(), targetMob.getY(), targetMob.getZ(), MOVE_SPEED);
            }
            targetMob = null;
            return;
        }

        // Find target
        targetMob = findTarget(data);
        if (targetMob != null) {
            roamTarget = null;
            // A found target resets the empty-scan count, so relocation needs 5 consecutive empty
            // counts.
            emptyScans = 0;
            return;
        }

        // No target found — roam and scan
        if (scanCooldown > 0) {
            scanCooldown--;
            microRoam();
        } else {
            emptyScans++;
            scanCooldown = SCAN_INTERVAL_TICKS;
            // findTarget runs every tick; this counter only advances once per 61 ticks (60
            // cooldown ticks plus this one). From the first empty tick, the fifth count and the
            // relocation land about 244 ticks (around 12 s) later, unless a target appears first.
            if (emptyScans >= EMPTY_SCANS_BEFORE_RELOCATE) {
                // The result is ignored here. A failed locate just leaves the companion where it
                // is.
                smartRelocate();
                emptyScans = 0;
            }
        }
    }

    // ── Commission completion ───────────────────────────────────────

    private void completeCommission(CompanionData data, MinecraftServer server) {
        int collected = data.getCommissionCollected();
        int quota = data.getCommissionQuota();
        ZallaBex.LOGGER.info("[Commission] complete — {}/{}", collected, quota);
        ServerPlayer player = findPlayer(server);
        if (player != null) {
            // Fired before clearCommission, so the commission's data is still present when the
            // event fires.
            WorldEventListener.fireCommissionComplete(mob, player);
        }
        // With the commission cleared, canUse() turns false, and the goal stops on its next check.
        data.clearCommission();
        mob.setFollowEnabled(true);
        teleportBackToPlayer(server);
    }

    // ── Stuck return ────────────────────────────────────────────────

    private void stuckReturn(CompanionData data, MinecraftServer server) {
        stuckReturn(data, server, null);
    }

    /**
     * @param stuckLine override for the stuck message — non-null when the real cause is
     *                  unreachable-from-here (e.g. Nether target from the Overworld), so the
     *                  player hears the truth instead of a generic "can't find it" line.
     */
    private void stuckReturn(CompanionData data, MinecraftServer server, @Nullable String stuckLine) {
        ServerPlayer player = findPlayer(server);
        if (player != null) {
            WorldEventListener.fireCommissionStuck(mob, player, stuckLine);
        }
        // The commission is kept but paused rather than cleared.
        data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
        mob.setFollowEnabled(true);
        teleportBackToPlayer(server);
    }

    // ── Virtual expedition detection ─────────────────────────────────

    /**
     * Called from start(): if the target needs another dimension or is always
     * hunted virtually, enter virtual mode right away.
     */
    private boolean tryEnterVirtualMode() {
        MinecraftServer server = mob.level().getServer();
        if (server == null || !(mob.level() instanceof ServerLevel)) return false;
        CompanionData data = CompanionData.of(mob);
        String target = data.getCommissionTarget();
        if (target == null) return false;
        // Only pre-emptively go virtual for cross-dimension or known-virtual mobs.
        // Overworld mobs that fail locally fall back through the unreachable check in tick().
        boolean dimensionMismatch = ResourceLocator.requiresDifferentDimension(target, "hunt", (ServerLevel) mob.level());
        boolean alwaysVirtual = ResourceLocator.requiresVirtualHunt(target);
        // A locally huntable target returns false, so start() continues with a real hunt.
        if (!dimensionMismatch && !alwaysVirtual) return false;
        enterVirtualMode(data, server, target);
        return true;
    }

    private void enterVirtualMode(CompanionData data, MinecraftServer server, String target) {
        // Random wait within the target's range.
        int[] baseWait = ResourceLocator.getVirtualWaitTicks(target, "hunt");
        // Picks a wait in [base[0], base[1]). For example, a range of {1200, 2400} gives 1200 to
        // 2399 ticks. nextInt needs a positive bound, so the upper value must exceed the lower.
        long base = baseWait[0] + random.nextInt(baseWait[1] - baseWait[0]);
        long returnTick = server.overworld().getGameTime() + base;
        VirtualExpedition.depart(mob, data, server, returnTick);
        ZallaBex.LOGGER.info("[Commission] virtual hunt started for '{}', wait {} ticks", target, base);
    }

    // ── Progress milestones ─────────────────────────────────────────

    private void checkProgressMilestone(CompanionData data, MinecraftServer server) {
        int quota = data.getCommissionQuota();
        if (quota <= 0) return;
        // Integer percent, floored to a 25 step. For example, 7 of 20 gives 35%, which is
        // milestone 25. Milestone 100 is excluded so completion never fires a progress reaction.
        int pct = data.getCommissionCollected() * 100 / quota;
        int milestone = (pct / 25) * 25;

        if (milestone > lastMilestonePercent && milestone < 100) {
            long now = System.currentTimeMillis();
            if (now - lastProgressFireMs < PROGRESS_COOLDOWN_MS) return;
            // The milestone is consumed before the chance roll, so a failed 70% roll skips that
            // milestone for good. A cooldown rejection at the line above does not consume it, so
            // it is retried on a later tick.
            lastMilestonePercent = milestone;
            if (random.nextFloat() > PROGRESS_FIRE_CHANCE) return;
            lastProgressFireMs = now;
            ServerPlayer player = findPlayer(server);
            if (player != null) {
                WorldEventListener.fireCommissionProgress(mob, player);
            }
        }
    }

    // ── Commission target finding ──────────────────────────────────

    @Nullable
    private ServerPlayer findPlayer(@SuppressWarnings("unused") MinecraftServer server) {
        return mob.ownerPlayer();
    }

    private void teleportBackToPlayer(MinecraftServer server) {
        ServerPlayer player = findPlayer(server);
        // Summoning needs both the online owner and a stored owner id.
        if (player != null && mob.ownerId() != null) {
            CompanionPresence.summonFor(mob.ownerId(), player);
        }
    }

    /**
     * Strong mode overwhelms a whole cluster: full hits on every matching mob
     * within {@link #STRONG_SWEEP_RADIUS}. Weak mode "sweeps" — up to
     * {@link #WEAK_SWEEP_MAX_TARGETS} additional matches with a fraction of the
     * buffed damage, so a buffed companion still clears a swarm, just slowly.
     */
    private void sweepNearbyTargets(CompanionData.CombatMode mode, @Nullable String target) {
        if (target == null || targetMob == null) return;
        final boolean strong = (mode == CompanionData.CombatMode.STRONG);
        final double radius = strong ? STRONG_SWEEP_RADIUS : WEAK_SWEEP_RADIUS;
        // For example, with an attack damage of 10, weak-sweep targets take 6.
        final float damage = strong ? STRONG_HIT_DAMAGE
                : (float) (mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * WEAK_SWEEP_DAMAGE_RATIO);
        final int cap = strong ? Integer.MAX_VALUE : WEAK_SWEEP_MAX_TARGETS;

        AABB area = targetMob.getBoundingBox().inflate(radius);
        // Excludes the companion and the primary target, which was already hit by the main swing.
        List<Mob> others = mob.level().getEntitiesOfClass(Mob.class, area, m ->
                m.isAlive() && m != mob && m != targetMob
                        && MobKeywordMatcher.matchesEntity(target, m.getType()));

        int hit = 0;
        for (Mob other : others) {
            // Targets are taken in the order the level returns them, not nearest first. WEAK hits
            // at most 3 of them; STRONG hits them all.
            if (hit >= cap) break;
            other.hurt(mob.playerAttributedAttack(), damage);
            hit++;
        }
    }

    @Nullable
    private Mob findTarget(CompanionData data) {
        String target = data.getCommissionTarget();
        if (target == null) return null;

        // inflate grows the box 32 blocks along each axis, so the search area is a cube, not a
        // sphere.
        AABB area = mob.getBoundingBox().inflate(SCAN_RADIUS);
        List<Mob> mobs = mob.level().getEntitiesOfClass(Mob.class, area, m ->
                m.isAlive() && m != mob && MobKeywordMatcher.matchesEntity(target, m.getType()));

        if (mobs.isEmpty()) return null;

        Mob nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob m : mobs) {
            double d = mob.distanceToSqr(m);
            // Compared by squared distance. Ties keep the earlier mob.
            if (d < bestDist) {
                bestDist = d;
                nearest = m;
            }
        }
        return nearest;
    }

    // ── Item drop collection ────────────────────────────────────────

    private void collectNearbyDrops(CompanionData data) {
        String target = data.getCommissionTarget();
        if (target == null) return;

        AABB area = mob.getBoundingBox().inflate(COLLECT_RADIUS);
        List<ItemEntity> drops = mob.level().getEntitiesOfClass(ItemEntity.class, area,
                ie -> ie.isAlive() && !ie.getItem().isEmpty()
                        && WhispersEntity.notPlayerDiscarded(ie));

        int totalCounted = 0;
        for (ItemEntity ie : drops) {
            ResourceLocation dropId = BuiltInRegistries.ITEM.getKey(ie.getItem().getItem());
            // Items without a registry key are skipped and never picked up here.
            if (dropId == null) continue;

            boolean countable = MobKeywordMatcher.isCountableItem(target, dropId);
            int before = ie.getItem().getCount();
            // Shared pickup logic from PickupNearbyGoal.
            String result = PickupNearbyGoal.absorbItem(mob, ie, false);

            // Count only THIS commission's target (bonus drops are kept, not counted)
            if (result != null && countable) {
                // Fully absorbed → entity removed, use `before`. Partial → use delta.
                int absorbed = ie.isRemoved() || ie.getItem().isEmpty()
                        ? before : before - ie.getItem().getCount();
                totalCounted += absorbed;
            }
        }

        // Only counted drops refresh the last-progress tick. Kills that drop nothing countable
        // leave the 4-minute stuck clock running.
        if (totalCounted > 0) {
            data.addCommissionCollected(totalCounted);
            MinecraftServer srv = mob.level().getServer();
            if (srv != null) {
                data.setCommissionLastProgressTick(srv.overworld().getGameTime());
            }
            ZallaBex.LOGGER.info("[Commission] +{} items, total {}/{}",
                    totalCounted, data.getCommissionCollected(), data.getCommissionQuota());
        }
    }

    // ── Smart relocation ────────────────────────────────────────────

    private boolean smartRelocate() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(mob);
        String target = data.getCommissionTarget();
        if (target == null) return false;

        ServerLevel currentLevel = (ServerLevel) mob.level();
        // First relocation uses the task site when one is set.
        // Subsequent relocations search outward from current position.
        BlockPos searchFrom = (relocateCount == 0 && data.getCommissionTaskSite() != null)
                ? data.getCommissionTaskSite() : mob.blockPosition();
        BlockPos dest = ResourceLocator.locate(target, "hunt", currentLevel, searchFrom, relocateCount);
        // Incremented even when nothing was found, so every later call passes a new attempt index
        // and searches from the current position instead of the task site.
        relocateCount++;
        if (dest == null) {
            ZallaBex.LOGGER.info("[Commission] ResourceLocator returned null for hunt:{}", target);
            return false;
        }

        // Underground: clear the spot. Surface: teleport onto it.
        if (dest.getY() < 0) {
            ResourceLocator.clearUnderground(currentLevel, mob, dest);
        } else {
            ResourceLocator.teleportSurface(currentLevel, mob, dest);
        }
        CompanionChunkLoader.updateChunkTickets(mob);
        ZallaBex.LOGGER.info("[Commission] smart-relocated to {} (relocate #{})",
                mob.blockPosition(), relocateCount);
        // The old roam point was relative to the previous position.
        roamTarget = null;
        return true;
    }

    // ── Micro-roaming ───────────────────────────────────────────────

    private void microRoam() {
        if (roamTarget != null && !mob.getNavigation().isDone()) return;
        // A new point is picked only when there is none or the companion is within 5 blocks of it.
        // If navigation ends farther away, the same point is retried.
        if (roamTarget == null || mob.blockPosition().closerThan(roamTarget, 5)) {
            double angle = random.nextDouble() * 2 * Math.PI;
            int dist = MICRO_ROAM_STEP + random.nextInt(MICRO_ROAM_STEP);  // 15-29 blocks
            int rx = mob.blockPosition().getX() + (int) (Math.cos(angle) * dist);
            int rz = mob.blockPosition().getZ() + (int) (Math.sin(angle) * dist);
            // Y is the top non-leaf surface at that column, so roam points stay on the ground.
            int ry = mob.level().getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rx, rz);
            roamTarget = new BlockPos(rx, ry, rz);
        }
        if (roamTarget != null && mob.getNavigation().isDone()) {
            // +0.5 aims at the block centre.
            mob.getNavigation().moveTo(roamTarget.getX() + 0.5, roamTarget.getY(),
                    roamTarget.getZ() + 0.5, MOVE_SPEED);
        }
    }

    // ── Weapon management ───────────────────────────────────────────

    private void drawBestWeapon() {
        // Saved before any swap. restoreWeapon writes it back only if a weapon was actually drawn.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;

        CompanionInventory inv = CompanionData.of(mob).getInventory();

        // A ranged weapon is preferred over any melee weapon — unless the prey
        // dodges projectiles.
        ItemStack bow = RangedCombat.findBestRanged(inv);
        // Any usable ranged weapon wins over every melee weapon, whatever its damage.
        if (!bow.isEmpty() && !preyDodgesProjectiles()) {
            mob.drawToMainHand(bow);
            weaponDrawn = true;
            rangedMode = true;
            return;
        }

        ItemStack best = ItemStack.EMPTY;
        double bestDamage = 0;
        // Only slots 4 through 40 inclusive are searched for melee weapons.
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (!(item instanceof SwordItem) && !(item instanceof AxeItem)
                    && !(item instanceof TridentItem)) continue;

            // Read the attack-damage modifier straight off the stack.
            double dmg = attackBonus(stack);
            // Strictly greater, so the first of several equal weapons wins. A weapon whose bonus
            // is zero or less is never drawn.
            if (dmg > bestDamage) {
                bestDamage = dmg;
                best = stack;
            }
        }
        if (!best.isEmpty()) {
            mob.drawToMainHand(best);
            weaponDrawn = true;
        }
    }

    /**
     * Whether the commission's prey is known to sidestep projectiles — matched
     * through the same {@link MobKeywordMatcher} the pursuit itself uses, so the
     * two can never disagree about what counts as a match.
     */
    private boolean preyDodgesProjectiles() {
        String target = CompanionData.of(mob).getCommissionTarget();
        if (target == null) return false;
        Set<EntityType<?>> types =
                MobKeywordMatcher.getTargetEntityTypes(target);
        // A target with no known entity types counts as not dodging.
        return types != null && types.stream().anyMatch(RangedCombat::dodgesProjectiles);
    }

    private void restoreWeapon() {
        // Always cancelled, even when no weapon was drawn, so no ranged engagement outlives the
        // goal.
        ranged.cancel(mob);
        rangedMode = false;
        if (weaponDrawn) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
            savedMainhand = ItemStack.EMPTY;
            weaponDrawn = false;
        }
    }

    /** Sum of the ATTACK_DAMAGE modifiers a stack grants in its main hand. */
    private static double attackBonus(ItemStack stack) {
        // One-element array so the lambda can add to it.
        final double[] total = {0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attr, modifier) -> {
            if (attr.value() == Attributes.ATTACK_DAMAGE.value()) {
                total[0] += modifier.amount();
            }
        });
        return total[0];
    }
}
