package com.zallabex.ai.actions;

import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;

/**
 * Ranged engagement: close to a middle distance, back off when the target gets too near, and shoot with a fixed
 * draw time. The shot sound follows her mainhand weapon (bow or crossbow).
 */
public final class RangedCombat {

    /** Hold her position while she can see the target and it is within this flat range. */
    private static final double MAX_RANGE_SQR = 14.0 * 14.0;
    /** The retreat line: she does not want the target in her face while she draws on it. */
    private static final double MIN_RANGE_SQR = 5.0 * 5.0;
    /** How far a retreat step takes her. */
    private static final double BACKPEDAL_DISTANCE = 4.0;
    /** Arrow speed. */
    private static final float SHOT_VELOCITY = 1.6F;
    private static final float SHOT_INACCURACY = 0.0F;
    private static final float STRONG_ARROW_BASE_DAMAGE = 999.0F;
    /** Draw time and pause between shots, per combat mode. */
    private static final int WEAK_DRAW_TICKS = 20;
    private static final int STRONG_DRAW_TICKS = 10;
    private static final int WEAK_SHOT_INTERVAL_TICKS = 10;
    private static final int STRONG_SHOT_INTERVAL_TICKS = 5;
    /**
     * One shot takes 30 ticks when weak (20 draw plus 10 pause) and 15 ticks when strong (10 plus
     * 5). Both counters belong to this instance and carry over between calls.
     */
    private int drawTicks;
    private int cooldown;

    public static boolean isRangedWeapon(ItemStack stack) {
        // Bows and crossbows both count.
        return !stack.isEmpty() && stack.getItem() instanceof ProjectileWeaponItem;
    }

    /** Endermen teleport away from projectiles. */
    public static boolean dodgesProjectiles(Mob enemy) {
        return enemy instanceof EnderMan;
    }

    /** The same check by entity type. */
    public static boolean dodgesProjectiles(EntityType<?> type) {
        return type == EntityType.ENDERMAN;
    }

    /** Best ranged weapon in her inventory by enchantment strength. */
    public static ItemStack findBestRanged(CompanionInventory inv) {
        ItemStack best = ItemStack.EMPTY;
        // Starting at -1 lets an unenchanted weapon (score 0) win. With no ranged weapon the
        // result is EMPTY.
        int bestScore = -1;
        // Slots 0 to 3 are never looked at. Only a strictly higher score replaces, so ties keep
        // the earlier slot.
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!isRangedWeapon(stack)) continue;
            int score = enchantLevelSum(stack);
            if (score > bestScore) {
                bestScore = score;
                best = stack;
            }
        }
        return best;
    }

    /**
     * One tick of the engagement: close to range, back off if too near, otherwise draw and shoot.
     * Returns true when a shot was loosed this tick.
     */
    public boolean tickEngagement(WhispersEntity mob, Mob enemy, CompanionData.CombatMode mode, double moveSpeed) {
        double dx = mob.getX() - enemy.getX();
        double dz = mob.getZ() - enemy.getZ();
        double horizSqr = dx * dx + dz * dz;
        // Flat distance only, so the height difference is ignored. Out of range or out of sight
        // aborts the draw and chases.
        if (horizSqr > MAX_RANGE_SQR || !mob.getSensing().hasLineOfSight(enemy)) {
            cancel(mob);
            mob.getNavigation().moveTo(enemy, moveSpeed);
            return false;
        }
        // Inside 5 blocks she backs off, but the draw still runs this tick. Between 5 and 14
        // blocks she stands still.
        if (horizSqr < MIN_RANGE_SQR) {
            stepBack(mob, enemy, moveSpeed);
        } else {
            mob.getNavigation().stop();
        }
        return tickFire(mob, enemy, mode);
    }

    /** One tick of the draw cycle; returns true when an arrow was loosed. */
    public boolean tickFire(WhispersEntity mob, Mob enemy, CompanionData.CombatMode mode) {
        // cancel does not touch cooldown, and it only counts down here. A pause left over from
        // before a chase still applies when she fires again.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (!mob.isUsingItem()) {
            mob.startUsingItem(InteractionHand.MAIN_HAND);
            drawTicks = 0;
        }
        boolean strong = mode == CompanionData.CombatMode.STRONG;
        // Counting starts at 1 on the first draw tick, so a weak shot leaves on the 20th tick of
        // drawing.
        drawTicks++;
        if (drawTicks < (strong ? STRONG_DRAW_TICKS : WEAK_DRAW_TICKS)) return false;
        loose(mob, enemy, strong);
        mob.stopUsingItem();
        drawTicks = 0;
        cooldown = strong ? STRONG_SHOT_INTERVAL_TICKS : WEAK_SHOT_INTERVAL_TICKS;
        return true;
    }

    /** Abort the draw. */
    public void cancel(WhispersEntity mob) {
        if (mob.isUsingItem()) mob.stopUsingItem();
        drawTicks = 0;
    }

    private void loose(WhispersEntity mob, Mob enemy, boolean strong) {
        ItemStack weapon = mob.getMainHandItem();
        boolean crossbow = weapon.getItem() instanceof CrossbowItem;
        AbstractArrow arrow = ProjectileUtil.getMobArrow(mob, new ItemStack(Items.ARROW), SHOT_VELOCITY, weapon);
        // Base damage is divided by the arrow speed, so an ordinary hit lands at about her attack damage.
        arrow.setBaseDamage(strong ? STRONG_ARROW_BASE_DAMAGE : mob.getAttributeValue(Attributes.ATTACK_DAMAGE) / SHOT_VELOCITY);
        // The tag gets the attack damage itself, not divided by speed.
        ForcedDamage.tagArrow(
                arrow, strong ? STRONG_ARROW_BASE_DAMAGE : (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
        ServerPlayer owner = mob.getCombatOwner();
        // Owner is set only while the combat owner is alive.
        if (owner != null && owner.isAlive()) {
            arrow.setOwner(owner);
        }
        // Lead the target by its motion over the arrow's flight time and aim a little high for the drop.
        double rawDx = enemy.getX() - mob.getX();
        double rawDz = enemy.getZ() - mob.getZ();
        double horiz = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        // Flight time in ticks at 1.6 blocks per tick. At 16 blocks that is 10 ticks, so a target
        // moving 0.1 per tick is led by 1 block.
        double flightTicks = horiz / SHOT_VELOCITY;
        Vec3 vel = enemy.getDeltaMovement();
        double dx = rawDx + vel.x * flightTicks;
        double dz = rawDz + vel.z * flightTicks;
        // Aims a third of the way up the target.
        double dy = enemy.getY(0.3333333333333333) + vel.y * flightTicks - arrow.getY();
        double leadHoriz = Math.sqrt(dx * dx + dz * dz);
        // Lifted by a fifth of the led distance, so a target 10 blocks out is aimed 2 blocks
        // higher.
        arrow.shoot(
                dx,
                dy + leadHoriz * 0.2,
                dz,
                strong ? SHOT_VELOCITY : SHOT_VELOCITY,
                strong ? SHOT_INACCURACY : SHOT_INACCURACY);
        mob.playSound(
                crossbow ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT, 1.0F, 1.0F);
        mob.level().addFreshEntity(arrow);
    }

    /** Move a few blocks directly away from the target. */
    private static void stepBack(WhispersEntity mob, Mob enemy, double moveSpeed) {
        // A target 3 blocks east puts her goal 4 blocks west of her, 7 from the target. Her height
        // stays the same.
        double dx = mob.getX() - enemy.getX();
        double dz = mob.getZ() - enemy.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) {
            dx = 1;
            dz = 0;
            len = 1; // standing on the target: any direction will do
        }
        mob.getNavigation()
                .moveTo(
                        mob.getX() + dx / len * BACKPEDAL_DISTANCE,
                        mob.getY(),
                        mob.getZ() + dz / len * BACKPEDAL_DISTANCE,
                        moveSpeed);
    }

    private static int enchantLevelSum(ItemStack stack) {
        // Sum of all levels, so enchantments at levels 4 and 1 score 5 and none scores 0.
        ItemEnchantments ench = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int total = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            total += entry.getIntValue();
        }
        return total;
    }
}
