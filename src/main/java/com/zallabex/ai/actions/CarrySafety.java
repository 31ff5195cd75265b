/*
 * Cancels suffocation (IN_WALL) damage for a player riding a WhispersEntity and for a
 * WhispersEntity auto-navigating home while carrying, listening at the highest priority so it runs
 * ahead of lower-priority listeners.
 */
package com.zallabex.ai.actions;

import com.zallabex.entity.WhispersEntity;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CarrySafety {

    private CarrySafety() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!event.getSource().is(DamageTypes.IN_WALL)) return;
        LivingEntity hurt = event.getEntity();
        boolean carried = hurt instanceof Player && hurt.getVehicle() instanceof WhispersEntity;
        boolean flyingHome = hurt instanceof WhispersEntity w && w.isCarryAutoNav();
        if (carried || flyingHome) event.setCanceled(true);
    }
}
