package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;
import com.zallabex.perception.ThreatSense;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** DEFEND: protect the target player from mobs. */
public class DefendPlayerGoal extends AbstractActionGoal {

    private static final double SCAN_RADIUS_FROM_PLAYER = 8.0;
    private static final double SCAN_VERTICAL_FROM_PLAYER = 24.0;
    // Melee reach, squared.
    private static final double ATTACK_RANGE_SQR = 4.0;  // 2.0^2
    private static final double MOVE_SPEED = 1.25;
    // Leash on the companion-to-enemy distance, squared.
    private static final double MAX_COMPANION_TO_ENEMY_SQR = 16.0 * 16.0;
    // Named target: scan radius when hunting a specific mob type.
    private static final double NAMED_SCAN_RADIUS = 16.0;
    private static final int NAMED_GIVE_UP_TICKS = 300;        // 15 s without a hit before a named hunt gives up
    private static final int WEAK_ATTACK_COOLDOWN_TICKS = 6;   /* 0.3s per swing */
    private static final int STRONG_ATTACK_COOLDOWN_TICKS = 4; /* 0.2s per swing — fast, not infinite */
    private static final double WEAK_SWEEP_RADIUS = 2.5;   // blocks around the target in WEAK mode
    private static final double STRONG_SWEEP_RADIUS = 4.0; // blocks around the target in STRONG mode
    private static final int WEAK_SWEEP_MAX_TARGETS = 3;   // cleave cap in WEAK mode
    private static final float WEAK_SWEEP_DAMAGE_RATIO = 0.6F;
    private static final float STRONG_HIT_DAMAGE = 999.0F; // chips through most HP
    private static final int PLAYER_ATTACK_SYNC_INTERVAL_TICKS = 20; // how often WEAK mode re-syncs attack from the player

    private Mob currentEnemy;
    private int attackCooldown;
    /** Last re-assert of the pending DEFEND action. */
    private long lastRefreshTick;
    private int ticksSinceLastHit;
    private static final int TAUNT_INTERVAL_TICKS = 20;
    /** How often the pending DEFEND action is re-asserted. */
    private static final int REFRESH_INTERVAL_TICKS = 100;
    private static final int REFRESH_DURATION_TICKS = 300; // 15 s per re-assert
    // Give up after this long without a hit.
    private static final int GIVE_UP_TICKS = 160;
    /** Boss orbit ring radius from the enemy's edge; tightened after repeated path failures. */
    private static final double ORBIT_RADIUS = 5.0;
    private static final double ORBIT_RADIUS_TIGHT = 3.5;
    private static final double ORBIT_SPEED = 1.15;
    private static final double ENGAGE_SPEED = 1.35;
    /** Orbit point refresh — fast enough to track a sidestepping boss. */
    private static final int ORBIT_REPATH_TICKS = 15;
    private static final double ORBIT_STEP_RADIANS = Math.toRadians(35.0);
    private static final float ORBIT_FLIP_CHANCE = 0.15f;
    /** Minimum time orbiting before an engage. */
    private static final int ORBIT_MIN_TICKS = 30;
    private static final int ENGAGE_MAX_HITS = 2;
    private static final int ENGAGE_TIMEOUT_TICKS = 60;
    private static final int RETREAT_TIMEOUT_TICKS = 40;
    /** Boss melee reach, squared, measured to the enemy's hitbox. */
    private static final double BOSS_ATTACK_REACH_SQR = 2.25;
    // A boss fight outlasts a plain one by design.
    private static final int BOSS_GIVE_UP_TICKS = 600;
    /** Consecutive orbit path failures before the ring tightens. */
    private static final int ORBIT_PATH_FAILS_TO_TIGHTEN = 3;
    private static final int DODGE_CHECK_INTERVAL_TICKS = 5;
    private static final int DODGE_COOLDOWN_TICKS = 10;
    private static final double DODGE_STEP = 2.5;
    private static final double DODGE_SPEED = 1.45;
    private static final int ORBIT_CANDIDATE_STEPS = 3;
    private static final int HAZARD_CHECK_INTERVAL_TICKS = 10;
    /** Ticks on solid ground after a knockback before orbiting again. */
    private static final int RECOVER_PAUSE_TICKS = 10;
    /** A knockback at most this many ticks old counts as fresh. */
    private static final int KNOCKBACK_FRESH_TICKS = 5;
    private static final double LAUNCH_SPEED_SQR = 0.6;

    /** Boss kiting stances. */
    private enum BossStance { ORBIT, ENGAGE, RETREAT, RECOVER }

    private BossStance stance = BossStance.ORBIT;
    private int stanceTicks;
    private int engageHits;
    private int orbitRepathCooldown;
    private int orbitDir = 1;
    /** Failed orbit paths in a row; enough of them tighten the ring. */
    private int orbitPathFails;
    private int dodgeCooldown;
    /** Knockback tick already answered with RECOVER. */
    private long handledKnockbackTick = -1L << 62;
    /** Whether a weapon was drawn for this fight. */
    private boolean weaponDrawn;
    /** Ranged attacks instead of melee. */
    private boolean rangedMode;
    private final RangedCombat ranged = new RangedCombat();
    /** Entity type id of the current enemy, for combat event logs. */
    private String observedEnemyId;
    /** Mainhand item held before the fight, restored on stop. */
    private ItemStack savedMainhand = ItemStack.EMPTY;
    /** Target param of the pending action and the entity-type filter resolved from it. */
    private String namedParam;
    private Predicate<EntityType<?>> namedFilter;

    public DefendPlayerGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.DEFEND;
    }

    @Override
    protected boolean canStartAction() {
        bindNamedTarget();
        currentEnemy = findEnemy();
        if (currentEnemy != null) return true;

        // Clears only a pending DEFEND, and records the give-up tick so the give-up is remembered.
        dropUnstartable();
        return false;
    }

    /** Re-resolves the named target filter when the pending action's param changes. */
    private void bindNamedTarget() {
        com.zallabex.ai.PendingAction current = mob.getPendingAction();
        String param = current != null ? current.param() : null;
        // An unchanged param keeps the current filter. An unknown name leaves namedFilter null, so
        // the goal runs as a plain defend.
        if (Objects.equals(param, namedParam)) return;
        namedParam = param;
        namedFilter = param == null ? null : NamedTarget.resolve(param);
        if (param == null) return;
        if (namedFilter == null) ZallaBex.LOGGER.warn("[Defend] unknown target '{}', falling back to plain defend", param);
        else ZallaBex.LOGGER.info("[Defend] going after {}", param);
    }

    private void dropUnstartable() {
        com.zallabex.ai.PendingAction current = mob.getPendingAction();
        if (current == null || current.verb() != ActionVerb.DEFEND) return;
        mob.setPendingAction(null);
        mob.setLastDefendGiveUpTick(mob.level().getGameTime());
        ZallaBex.LOGGER.info("[Defend] no reachable enemy near {}{}, dropping",
                target instanceof ServerPlayer sp ? sp.getGameProfile().getName() : "player",
                namedParam != null ? " for " + namedParam : "");
    }

    @Override
    protected boolean canContinueAction() {
        // Checked before the enemy, so a fight that hits the give-up limit ends even while the
        // enemy is alive.
        if (ticksSinceLastHit >= giveUpLimit()) return false;
        // A dead enemy is kept for one more tick(), which logs the kill and looks for the next one.
        return currentEnemy != null;
    }

    public void start() {
        attackCooldown = 0;
        ticksSinceLastHit = 0;
        acquireEnemy(currentEnemy);
        lastRefreshTick = mob.level().getGameTime();
        if (target instanceof ServerPlayer sp) mob.setCombatOwner(sp);
        drawBestWeapon();
    }

    public void tick() {
        if (target == null) return;
        bindNamedTarget();

        // In boss mode only time on the ground outside RECOVER counts toward giving up.
        if (!bossMode || (mob.onGround() && stance != BossStance.RECOVER)) {
            ticksSinceLastHit++;
        }
        long now = mob.level().getGameTime();
        // Re-stamps every 100 ticks with a 300-tick duration, so each stamp lands well inside the
        // previous one's window. It stops once the give-up limit is reached, so the give-up is not
        // undone.
        if (now - lastRefreshTick >= REFRESH_INTERVAL_TICKS && ticksSinceLastHit < giveUpLimit()) {
            // Re-stamp the pending action so a long fight doesn't let it expire, keeping the named param.
            mob.setPendingAction(com.zallabex.ai.PendingAction.of(
                    com.zallabex.ai.ActionVerb.DEFEND, namedParam, now, REFRESH_DURATION_TICKS));
            lastRefreshTick = now;
        }

        if (currentEnemy == null || !currentEnemy.isAlive()) {
            // Enemy died: log the kill.
            if (currentEnemy != null && !currentEnemy.isAlive()) {
                postKilledEventLog(observedEnemyId);
                currentEnemy = null;
            }
            // Look for the next enemy.
            Mob next = findEnemy();
            // With no next enemy the tick ends here, so attackCooldown is not counted down while
            // idle.
            if (next == null) return;
            acquireEnemy(next);
        }

        mob.getLookControl().setLookAt(currentEnemy, 30.0f, 30.0f);

        // Pull the enemy's aggro off the player onto the companion.
        if (mob.tickCount % TAUNT_INTERVAL_TICKS == 0 && currentEnemy.getTarget() instanceof Player) {
            currentEnemy.setTarget(mob);
        }

        CompanionData.CombatMode mode = mob.getCombatMode();

        // WEAK mode periodically syncs its attack from the player.
        if (mode == CompanionData.CombatMode.WEAK && target instanceof ServerPlayer sp && mob.tickCount % 20 == 0) {
            mob.syncAttackFromPlayer(sp);
        }

        if (bossMode) {
            // Boss loop: orbit, engage, retreat.
            tickBossStance(mode);
        } else if (rangedMode) {
            // Ranged: RangedCombat handles approach and firing.
            if (ranged.tickEngagement(mob, currentEnemy, mode, MOVE_SPEED)) {
                // A shot counts as a hit and resets the give-up count.
                ticksSinceLastHit = 0; // a shot counts as a hit
            }
        } else {
            // Melee: approach to swing range, then strike.
            double distSqr = mob.distanceToSqr(currentEnemy);
            // Compared centre to centre: 2 blocks.
            if (distSqr > ATTACK_RANGE_SQR) {
                mob.getNavigation().moveTo(currentEnemy, MOVE_SPEED);
            } else {
                mob.getNavigation().stop();
                if (attackCooldown <= 0) strike(mode);
            }
        }
        if (attackCooldown > 0) attackCooldown--;
    }

    @Override
    protected void onStop() {
        mob.setCombatOwner(null);
        // Aborting mid-windup: the stored shot must not survive into the next fight.
        ranged.cancel(mob);
        rangedMode = false;
        // Restore the mainhand held before the fight.
        mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, savedMainhand);
        savedMainhand = ItemStack.EMPTY;
        weaponDrawn = false;
        // Record a give-up.
        boolean gaveUp = ticksSinceLastHit >= giveUpLimit();
        if (gaveUp) mob.setLastDefendGiveUpTick(mob.level().getGameTime());
        // Re-engage against a new task must resolve the target again, not inherit this one's filter.
        namedParam = null;
        namedFilter = null;

        // An enemy still alive without a give-up or walk-away means the goal was interrupted.
        boolean playerTooFar = !gaveUp && target != null
                && mob.distanceToSqr(target) > MAX_COMPANION_TO_ENEMY_SQR;
        boolean interrupted = !gaveUp && !playerTooFar
                && currentEnemy != null && currentEnemy.isAlive();
        // Only reported if an enemy type was ever recorded. A clean finish after a kill reports
        // nothing here.
        if ((interrupted || gaveUp || playerTooFar) && observedEnemyId != null) {
            // Report the abort and its reason.
            Models.EventLog log = new Models.EventLog();
            log.kind = "combat_resolved";
            log.enemy = observedEnemyId;
            log.outcome = "aborted";
            log.reason = gaveUp ? "unreachable" : playerTooFar ? "player_moved_away" : "interrupted";
            com.zallabex.net.Brain.postEventLog(mob.ownerId(), log);
        }

        // Resume a lead that combat interrupted, unless this fight was itself interrupted.
        if (!interrupted && mob.isLeadInterruptedByCombat()) {
            mob.setLeadInterruptedByCombat(false);
            if (target instanceof ServerPlayer sp && sp.isAlive() && !sp.isRemoved()) {
                long now = mob.level().getGameTime();
                mob.setPendingAction(com.zallabex.ai.PendingAction.of(
                        com.zallabex.ai.ActionVerb.LEAD_HOME, null, now, 12000));
                ZallaBex.LOGGER.info("[Lead] resuming after combat for {}", sp.getGameProfile().getName());
                com.zallabex.perception.WorldEventListener.fireLeadResumedAfterCombat(mob, sp);
            }
        }

        // Resume an interrupted mining run if the player is still in this level; the saved
        // category is always cleared.
        if (!interrupted) {
            String savedCategory = mob.getInterruptedMineCategory();
            if (savedCategory != null) {
                if (target instanceof ServerPlayer sp && sp.isAlive() && !sp.isRemoved()
                        && sp.level() == mob.level()) {
                    long now = mob.level().getGameTime();
                    mob.setPendingAction(com.zallabex.ai.PendingAction.of(
                            com.zallabex.ai.ActionVerb.MINE, savedCategory, now, 12000));
                    ZallaBex.LOGGER.info("[Mine] resuming after combat: category={}", savedCategory);
                }
                // Cleared even when the mining run cannot resume, so a stale category never
                // carries into a later fight.
                mob.setInterruptedMineCategory(null);
            }
        }
    }

    private void acquireEnemy(Mob enemy) {
        currentEnemy = enemy;
        observedEnemyId = enemyTypeId(enemy);
        // Boss mode and all stance state are reset per enemy, so a new enemy always starts in
        // ORBIT with no failure history.
        bossMode = BossCombatSense.isBossLike(enemy);
        stance = BossStance.ORBIT;
        stanceTicks = 0;
        engageHits = 0;
        orbitRepathCooldown = 0;
        orbitPathFails = 0;
        dodgeCooldown = 0;
        // Once a weapon has been drawn, re-pick it for this enemy.
        if (weaponDrawn) equipBestWeaponFor(enemy);
    }

    private boolean bossMode;

    private int giveUpLimit() {
        if (bossMode) return BOSS_GIVE_UP_TICKS;
        return namedFilter != null ? NAMED_GIVE_UP_TICKS : GIVE_UP_TICKS;
    }

    /** A melee swing: arm animation + damage application per the combat mode, then the cooldown. */
    private void strike(CompanionData.CombatMode mode) {
        mob.swing(InteractionHand.MAIN_HAND);
        if (mode == CompanionData.CombatMode.STRONG) {
            // STRONG: slam the aimed target hard — chip through the vast majority of mob HP.
            ForcedDamage.apply(currentEnemy, mob.playerAttributedAttack(), STRONG_HIT_DAMAGE);
        } else {
            float before = currentEnemy.getHealth();
            mob.doHurtTarget(currentEnemy);
            // If the vanilla hit left health unchanged or higher, forced damage equal to the
            // ATTACK_DAMAGE attribute is applied instead, so a WEAK swing always does something.
            if (currentEnemy.getHealth() >= before) {
                ForcedDamage.apply(currentEnemy, mob.playerAttributedAttack(),
                        (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
            }
        }
        sweepNearbyEnemies(mode);
        ticksSinceLastHit = 0;
        // The countdown at the end of tick() runs on the same tick as the strike. With 6 that
        // gives 6 ticks between WEAK swings and 4 between STRONG ones.
        attackCooldown = mode == CompanionData.CombatMode.STRONG
                ? STRONG_ATTACK_COOLDOWN_TICKS : WEAK_ATTACK_COOLDOWN_TICKS;
    }

    private void switchStance(BossStance next) {
        stance = next;
        stanceTicks = 0;
        if (next == BossStance.ENGAGE) engageHits = 0;
        if (next == BossStance.ORBIT) orbitRepathCooldown = 0;
    }

    private void tickBossStance(CompanionData.CombatMode mode) {
        stanceTicks++;
        if (dodgeCooldown > 0) dodgeCooldown--;

        maybeEnterRecover();
        if (stance == BossStance.RECOVER) {
            // The pause needs 10 grounded ticks in a row. Any airborne tick restarts it.
            if (!mob.onGround()) stanceTicks = 0; // only time on the ground counts
            else if (stanceTicks >= RECOVER_PAUSE_TICKS) switchStance(BossStance.ORBIT);
            return;
        }

        // Dodge incoming projectiles before anything else.
        if (dodgeCooldown <= 0 && mob.tickCount % DODGE_CHECK_INTERVAL_TICKS == 0) {
            net.minecraft.world.entity.projectile.Projectile threat =
                    BossCombatSense.findIncomingProjectile(mob, target);
            if (threat != null && trySidestep(threat)) {
                dodgeCooldown = DODGE_COOLDOWN_TICKS;
                return; // dodging is this tick's whole action
            }
        }

        // Step off hazardous ground, whatever the stance.
        if (mob.tickCount % HAZARD_CHECK_INTERVAL_TICKS == 0
                && BossCombatSense.isHazardousAt(mob, mob.getX(), mob.getZ())) {
            moveToOrbitPoint();
            return;
        }

        switch (stance) {
            case ORBIT -> {
                // switchStance(ORBIT) zeroes the cooldown, so the first orbit tick paths at once.
                // After that it repaths every ORBIT_REPATH_TICKS.
                if (--orbitRepathCooldown <= 0) {
                    orbitRepathCooldown = ORBIT_REPATH_TICKS;
                    if (mob.getRandom().nextFloat() < ORBIT_FLIP_CHANCE) orbitDir = -orbitDir;
                    moveToOrbitPoint();
                }
                if (rangedMode) {
                    // Ranged: fire from the orbit while the enemy is in sight; no engage.
                    if (mob.getSensing().hasLineOfSight(currentEnemy)
                            && ranged.tickFire(mob, currentEnemy, mode)) {
                        ticksSinceLastHit = 0;
                    }
                } else if (attackCooldown <= 0 && stanceTicks >= ORBIT_MIN_TICKS) {
                    switchStance(BossStance.ENGAGE);
                }
            }
            case ENGAGE -> {
                // Engage is time-limited.
                if (stanceTicks >= ENGAGE_TIMEOUT_TICKS) {
                    switchStance(BossStance.RETREAT);
                    return;
                }
                // Measured to the hitbox edge rather than the centre, so wide bosses are still in
                // reach. 2.25 is 1.5 blocks squared.
                if (currentEnemy.getBoundingBox().distanceToSqr(mob.position()) <= BOSS_ATTACK_REACH_SQR) {
                    if (attackCooldown <= 0) {
                        strike(mode);
                        engageHits++;
                        if (engageHits >= ENGAGE_MAX_HITS) switchStance(BossStance.RETREAT);
                    }
                } else {
                    mob.getNavigation().moveTo(currentEnemy, ENGAGE_SPEED);
                }
            }
            case RETREAT -> {
                double dx = mob.getX() - currentEnemy.getX();
                double dz = mob.getZ() - currentEnemy.getZ();
                double ring = orbitRingRadius();
                // Centre-to-centre distance is compared against a ring that includes half the
                // enemy's width. With width 3 the ring is 6.5, so retreat ends at 6.0 blocks, or
                // after 40 ticks in any case.
                boolean clear = stanceTicks >= RETREAT_TIMEOUT_TICKS
                        || dx * dx + dz * dz >= (ring - 0.5) * (ring - 0.5);
                if (clear) {
                    switchStance(BossStance.ORBIT);
                } else if (mob.getNavigation().isDone()) {
                    moveToRetreatPoint();
                }
            }
            default -> { }
        }
    }

    /**
     * Enters RECOVER after a fresh, not yet answered knockback, or while a hit has the body
     * airborne at speed.
     */
    private void maybeEnterRecover() {
        if (stance == BossStance.RECOVER) return;
        long now = mob.level().getGameTime();
        long kb = mob.getLastKnockbackTick();
        // A knockback counts once and only while fresh: one at tick 1000 still triggers at 1005 (5
        // <= 5) but not at 1006, and never again after its tick is stored below.
        boolean flagged = kb != handledKnockbackTick && now - kb <= KNOCKBACK_FRESH_TICKS;
        // Launched: recently hurt, off the ground and moving fast.
        boolean launched = mob.hurtTime > 0 && !mob.onGround()
                && mob.getDeltaMovement().lengthSqr() >= LAUNCH_SPEED_SQR;
        if (!flagged && !launched) return;
        // Stored even when only the launch test fired, so the same knockback tick cannot trigger
        // RECOVER a second time.
        handledKnockbackTick = kb;
        mob.getNavigation().stop();
        if (rangedMode) ranged.cancel(mob); // no shooting while knocked back
        switchStance(BossStance.RECOVER);
    }

    /** Orbit radius from the enemy's edge; shrinks after repeated path failures. */
    private double orbitRingRadius() {
        // Example: enemy width 1.4 gives a ring of 5.7. After 3 failed orbit attempts in a row it
        // gives 4.2 until a path succeeds.
        double r = orbitPathFails >= ORBIT_PATH_FAILS_TO_TIGHTEN ? ORBIT_RADIUS_TIGHT : ORBIT_RADIUS;
        return r + currentEnemy.getBbWidth() / 2.0;
    }

    /** Paths to a point on the orbit ring, stepping around in the current orbit direction. */
    private void moveToOrbitPoint() {
        // Current angle of the companion around the enemy. Candidates are taken at 35, 70 and 105
        // degrees further in orbitDir.
        double base = Math.atan2(mob.getZ() - currentEnemy.getZ(), mob.getX() - currentEnemy.getX());
        double r = orbitRingRadius();
        // Try successive steps around the ring, skipping hazardous points.
        for (int i = 1; i <= ORBIT_CANDIDATE_STEPS; i++) {
            double angle = base + orbitDir * ORBIT_STEP_RADIANS * i;
            double x = currentEnemy.getX() + Math.cos(angle) * r;
            double z = currentEnemy.getZ() + Math.sin(angle) * r;
            if (BossCombatSense.isHazardousAt(mob, x, z)) continue;
            if (mob.getNavigation().moveTo(x, currentEnemy.getY(), z, ORBIT_SPEED)) {
                // Any successful path clears the failure streak. A hazardous candidate is skipped
                // without counting as a failure unless every candidate fails.
                orbitPathFails = 0;
                return;
            }
        }
        // No candidate worked: count the failure and reverse direction.
        orbitPathFails++;
        orbitDir = -orbitDir;
    }

    /** Paths straight away from the enemy out to the orbit ring. */
    private void moveToRetreatPoint() {
        double dx = mob.getX() - currentEnemy.getX();
        double dz = mob.getZ() - currentEnemy.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        double r = orbitRingRadius();
        // Avoids dividing by zero when standing on the enemy's centre.
        if (len < 0.01) { dx = 1; dz = 0; len = 1; } // on top of the enemy: pick any direction
        double x = currentEnemy.getX() + dx / len * r;
        double z = currentEnemy.getZ() + dz / len * r;
        if (BossCombatSense.isHazardousAt(mob, x, z)
                || !mob.getNavigation().moveTo(x, currentEnemy.getY(), z, ENGAGE_SPEED)) {
            moveToOrbitPoint(); // retreat blocked: orbit instead
        }
    }

    /** Sidesteps perpendicular to the projectile's flight, preferring the side away from the enemy. */
    private boolean trySidestep(net.minecraft.world.entity.projectile.Projectile threat) {
        Vec3 v = threat.getDeltaMovement();
        // (-vz, vx) is the horizontal normal to the flight. A projectile moving along +x gives a
        // sidestep along +z or -z. Vertical motion is ignored.
        double px = -v.z, pz = v.x; // horizontal perpendicular
        double len = Math.sqrt(px * px + pz * pz);
        if (len < 0.001) return false; // no horizontal motion: no side to pick
        px /= len;
        pz /= len;
        // Prefer the side pointing away from the enemy.
        double awayX = mob.getX() - currentEnemy.getX();
        double awayZ = mob.getZ() - currentEnemy.getZ();
        // The sign of the dot product with the enemy-to-companion vector picks the side facing
        // away from the enemy.
        double side = (px * awayX + pz * awayZ) >= 0 ? 1 : -1;
        double x = mob.getX() + px * side * DODGE_STEP;
        double z = mob.getZ() + pz * side * DODGE_STEP;
        // Success means a path was started, not that the projectile was avoided.
        if (mob.getNavigation().moveTo(x, mob.getY(), z, DODGE_SPEED)) return true;
        // Try the opposite side before giving up.
        return mob.getNavigation().moveTo(mob.getX() - px * side * DODGE_STEP,
                mob.getY(), mob.getZ() - pz * side * DODGE_STEP, DODGE_SPEED);
    }

    /** Hits other live hostiles near the aimed target, up to the mode's cap. */
    private void sweepNearbyEnemies(CompanionData.CombatMode mode) {
        boolean strong = mode == CompanionData.CombatMode.STRONG;
        double radius = strong ? STRONG_SWEEP_RADIUS : WEAK_SWEEP_RADIUS;
        float damage = strong ? STRONG_HIT_DAMAGE
                : (float) (mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * WEAK_SWEEP_DAMAGE_RATIO);
        // STRONG has no cap. WEAK hits at most 3 extra mobs, in the order the level returns them,
        // not by distance.
        int maxTargets = strong ? Integer.MAX_VALUE : WEAK_SWEEP_MAX_TARGETS;
        AABB box = currentEnemy.getBoundingBox().inflate(radius);
        List<Mob> nearby = mob.level().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && m != currentEnemy && ThreatSense.isHostile(m, target));
        int hit = 0;
        for (Mob m : nearby) {
            if (hit >= maxTargets) break;
            m.hurt(mob.playerAttributedAttack(), damage);
            hit++;
        }
    }

    /** Logs combat_resolved:killed for the given enemy type. */
    private void postKilledEventLog(String enemyId) {
        if (enemyId == null) return;
        Models.EventLog log = new Models.EventLog();
        log.kind = "combat_resolved";
        log.enemy = enemyId;
        log.outcome = "killed";
        log.reason = null;
        com.zallabex.net.Brain.postEventLog(mob.ownerId(), log);
    }

    /** Saves the current mainhand and draws the best weapon for the current enemy. */
    private void drawBestWeapon() {
        // A copy, so later changes to the drawn item do not alter what is restored in onStop.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        weaponDrawn = true;
        equipBestWeaponFor(currentEnemy);
    }

    /** Draws a ranged weapon unless the enemy dodges projectiles, else the best-scoring melee
        weapon in the inventory. */
    private void equipBestWeaponFor(Mob enemy) {
        if (enemy == null) return;
        net.minecraft.server.MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        com.zallabex.inventory.CompanionInventory inv =
                com.zallabex.companion.CompanionData.of(mob).getInventory();

        // Ranged first, melee as the fallback.
        ItemStack bow = RangedCombat.findBestRanged(inv);
        if (!bow.isEmpty()) {
            if (!RangedCombat.dodgesProjectiles(enemy)) {
                rangedMode = true;
                mob.drawToMainHand(bow);
                return;
            }
            ZallaBex.LOGGER.info("[Defend] {} dodges arrows, going melee",
                    enemyTypeId(enemy));
        }
        // Leaves ranged mode before switching to melee, cancelling any pending shot.
        if (rangedMode) ranged.cancel(mob); // a leftover windup must not fire at another enemy
        rangedMode = false;

        // Best melee weapon against this enemy; bare hands set the floor.
        ItemStack best = ItemStack.EMPTY;
        // Bare hands set the floor, and only a strictly higher score replaces the best. If nothing
        // beats bare hands, the mainhand is left as it is.
        double bestScore = scoreWeaponAgainst(ItemStack.EMPTY, enemy);
        // Only inventory slots 4 through 40 are considered.
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (isMeleeWeapon(stack)) {
                double score = scoreWeaponAgainst(stack, enemy);
                if (score > bestScore) { bestScore = score; best = stack; }
            }
        }
        if (!best.isEmpty()) mob.drawToMainHand(best);
    }

    /** Base attack plus the stack's mainhand attack bonus, run through
        {@link EnchantmentHelper#modifyDamage} against the enemy. */
    private double scoreWeaponAgainst(ItemStack stack, Mob enemy) {
        // Uses the attribute's base value, so modifiers from whatever is already held are not
        // counted on top of the candidate's own bonus.
        double base = mob.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) + mainhandAttackBonus(stack);
        if (mob.level() instanceof ServerLevel sl) {
            return EnchantmentHelper.modifyDamage(sl, stack, enemy,
                    mob.damageSources().mobAttack(mob), (float) base);
        }
        return base;
    }

    /** Melee weapons: sword, axe or trident. */
    private static boolean isMeleeWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof TridentItem;
    }

    /** Sum of the ATTACK_DAMAGE modifiers the stack grants in the mainhand slot. */
    private static double mainhandAttackBonus(ItemStack stack) {
        // A one-element array, because the lambda cannot assign to a local variable.
        double[] total = {0.0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attr, modifier) -> {
            if (attr.value() == Attributes.ATTACK_DAMAGE.value()) total[0] += modifier.amount();
        });
        return total[0];
    }

    /**
     * The player's attack target comes first. With a named target: a hostile pressing the player
     * or companion, else the nearest matching hostile within the hunt radius. Without one: the
     * nearest hostile within 8 blocks of the player.
     */
    private Mob findEnemy() {
        // A target the player pointed at wins.
        Mob paramTarget = findParamTarget();
        if (paramTarget != null) return paramTarget;
        if (namedFilter != null) {
            // Hostiles targeting the player or the companion come before the named hunt.
            Mob pressing = nearest(8.0, m -> {
                LivingEntity aim = m.getTarget();
                return (aim == target || aim == mob) && ThreatSense.isHostile(m, target);
            });
            if (pressing != null) return pressing;
            return nearest(NAMED_SCAN_RADIUS, m -> namedFilter.test(m.getType())
                    && ThreatSense.isHostile(m, target));
        }
        return nearest(SCAN_RADIUS_FROM_PLAYER, m -> ThreatSense.isHostile(m, target));
    }

    /** Nearest accepted mob around the defended player within the companion leash and line of
        sight, or null if that mob is unreachable. */
    private Mob nearest(double radius, java.util.function.Predicate<Mob> accept) {
        // The box is centred on the player: 8 or 16 blocks horizontally and 24 vertically. The
        // winner is the mob closest to the player, not to the companion.
        AABB box = target.getBoundingBox().inflate(radius, SCAN_VERTICAL_FROM_PLAYER, radius);
        List<Mob> hostiles = mob.level().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && accept.test(m));
        if (hostiles.isEmpty()) return null;

        Mob best = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob m : hostiles) {
            // Leash: a candidate more than 16 blocks from the companion is skipped, however close
            // it is to the player.
            if (mob.distanceToSqr(m) > MAX_COMPANION_TO_ENEMY_SQR) continue;
            if (!mob.getSensing().hasLineOfSight(m)) continue; // needs line of sight
            double d = target.distanceToSqr(m);
            if (d < bestDist) { bestDist = d; best = m; }
        }
        // Reach check on the winner only.
        if (best != null && !canReach(best)) return null;
        return best;
    }

    /** Consumes the player's attack target and accepts it if alive, within the leash, and
        reachable. */
    private Mob findParamTarget() {
        Mob t = mob.getPlayerAttackTarget();
        // Cleared before validation, so a rejected target is not offered again.
        mob.setPlayerAttackTarget(null); // consume — a stale token never bites twice
        if (t == null || !t.isAlive()) return null;
        if (mob.distanceToSqr(t) > MAX_COMPANION_TO_ENEMY_SQR) return null; // leash: no cross-map chase
        if (!canReach(t)) return null; // unreachable: fall back to the free scan
        return t;
    }

    /** Whether a path to the mob exists. */
    private boolean canReach(Mob target) {
        // Path accuracy of 1 means the path only needs to end within a block of the mob.
        return mob.getNavigation().createPath(target, 1) != null;
    }

    /** Registry id of the mob's entity type. */
    private static String enemyTypeId(Mob mob) {
        if (mob == null) return null;
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return key != null ? key.toString() : null;
    }
}
