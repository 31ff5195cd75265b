package com.zallabex.mixin;

import com.zallabex.interaction.PlayerBonds;
import com.zallabex.net.packets.GestureKind;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Where a bonded player rider sits on the player carrying them. Only a
 * player riding as the other side of a loaded bond is moved, to the
 * bond's attachment point; every other ride stays vanilla.
 */
@Mixin(Player.class)
public abstract class PlayerBondMixin extends LivingEntity {

    protected PlayerBondMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Only a player rider who is the other side of this player's bond, with this player as the
     * vehicle side, is moved; a null attachment falls back to the vanilla point.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        if (passenger instanceof Player) {
            PlayerBonds.Bond bond = PlayerBonds.of(this);
            if (bond != null && bond.vehicle() && bond.otherId() == passenger.getId()) {
                Vec3 spot = PlayerBonds.attachment(this, passenger, bond);
                if (spot != null) {
                    // Scaled here so the bond's attachment point follows the carrier's scale.
                    return spot.scale(scale);
                }
            }
        }
        return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }

    // for a bonded gesture other than a carry the rider does not sit;
    // a carry and any unbonded ride keep the vanilla rule
    @Override
    public boolean shouldRiderSit() {
        PlayerBonds.Bond bond = PlayerBonds.of(this);
        // Only this player's own bond is checked, so the rule covers whoever rides it while that
        // bond holds.
        if (bond != null && bond.vehicle() && bond.gesture() != GestureKind.CARRY) {
            return false;
        }
        return super.shouldRiderSit();
    }
}
