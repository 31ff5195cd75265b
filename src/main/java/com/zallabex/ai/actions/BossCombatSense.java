/*
 * Cheap checks for boss fights, sharing no state. isBossLike accepts a mob tagged c:bosses or one
 * with max health of at least 100. findIncomingProjectile gathers live, moving projectiles within
 * 12 blocks, skipping the mob's own shots and the protected player's. It returns the first one
 * whose straight-line closest approach within 20 ticks comes within 1.5 blocks of the mob's
 * centre. isHazardousAt reports lingering effect clouds or evoker fangs near a ground spot.
 */
package com.zallabex.ai.actions;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Cheap boss-fight heuristics: boss detection, incoming projectiles and ground hazards. */
public final class BossCombatSense {

    private static final TagKey<EntityType<?>> BOSSES_TAG = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("c", "bosses"));

    private static final double BOSS_HEALTH_THRESHOLD = 100.0;
    private static final double PROJECTILE_SCAN_RADIUS = 12.0;
    /**
     * Squared radius, so 1.5 blocks.
     */
    private static final double DODGE_RADIUS_SQR = 2.25;
    private static final int DODGE_HORIZON_TICKS = 20;
    private static final double HAZARD_MARGIN = 1.0;

    private BossCombatSense() {}

    /** Boss if tagged as one or if its max health reaches the threshold. */
    public static boolean isBossLike(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (mob.getType().is(BOSSES_TAG)) {
            return true;
        }
        return mob.getMaxHealth() >= BOSS_HEALTH_THRESHOLD;
    }

    /** Returns the first moving projectile whose closest approach to our centre,
        within {@value #DODGE_HORIZON_TICKS} ticks, falls inside the dodge radius,
        ignoring projectiles shot by ourselves or the protected player. */
    @Nullable
    public static Projectile findIncomingProjectile(Mob self, @Nullable Entity protectedPlayer) {
        AABB box = self.getBoundingBox().inflate(PROJECTILE_SCAN_RADIUS);
        List<Projectile> shots = self.level().getEntitiesOfClass(Projectile.class, box,
                candidate -> {
                    if (!candidate.isAlive()) {
                        return false;
                    }
                    // Squared speed below 0.01 means under 0.1 blocks per tick; such projectiles
                    // are treated as resting.
                    if (candidate.getDeltaMovement().lengthSqr() < 1.0e-2) {
                        return false;
                    }
                    var owner = candidate.getOwner();
                    // A projectile with a null owner differs from both entities, so it is kept.
                    return owner != self && (protectedPlayer == null || owner != protectedPlayer);
                });

        for (Projectile p : shots) {
            if (threatensOnClosestApproach(self, p)) {
                return p;
            }
        }
        return null;
    }

    private static boolean threatensOnClosestApproach(Mob self, Projectile p) {
        Vec3 center = self.position().add(0.0, self.getBbHeight() * 0.5, 0.0);
        Vec3 rel = p.position().subtract(center);
        Vec3 v = p.getDeltaMovement();
        double v2 = v.lengthSqr();
        if (v2 < 1.0e-4) {
            return false;
        }
        // This t minimises |rel + v·t| and assumes straight-line motion with no gravity or drag.
        // With rel = (6,0,0) and v = (−1,0,0), t = 6 and the miss distance is 0, so the projectile
        // is a threat.
        double tStar = -rel.dot(v) / v2;
        // A negative t means the projectile is already moving away.
        if (tStar < 0.0 || tStar > DODGE_HORIZON_TICKS) {
            return false;
        }
        return rel.add(v.scale(tStar)).lengthSqr() <= DODGE_RADIUS_SQR;
    }

    public static boolean isHazardousAt(Mob self, double x, double z) {
        // A zero-size box at the mob's feet height, inflated to 2 × 4 × 2 blocks around (x, z).
        AABB probe = new AABB(x, self.getY(), z, x, self.getY(), z)
                .inflate(HAZARD_MARGIN, 2.0, HAZARD_MARGIN);
        if (!self.level().getEntitiesOfClass(AreaEffectCloud.class, probe).isEmpty()) {
            return true;
        }
        return !self.level().getEntitiesOfClass(EvokerFangs.class, probe).isEmpty();
    }
}
