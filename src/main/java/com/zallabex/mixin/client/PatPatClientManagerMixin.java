package com.zallabex.mixin.client;

import com.zallabex.compat.PatPatCompat;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks PatPat's local pat. Pseudo + require=0 because PatPat is optional,
 * so a missing target is harmless. The PlayerConfig parameter is
 * {@code @Coerce} so PatPat's config types are never referenced here.
 * After {@code PatPatClientManager.pat} returns, the pat is handed to
 * PatPatCompat.
 */
@Pseudo
@Mixin(targets = "net.lopymine.patpat.client.manager.PatPatClientManager", remap = false)
public abstract class PatPatClientManagerMixin {

    /**
     * At RETURN, so PatPatCompat hears of a pat only after PatPat has made it; the returned entity
     * is not read. With require = 0, a changed signature skips the hook instead of failing the
     * load.
     */
    @Inject(method = "pat(Lnet/minecraft/world/entity/LivingEntity;Lnet/lopymine/patpat/client/config/resourcepack/PlayerConfig;)Lnet/lopymine/patpat/entity/PatEntity;",
            at = @At("RETURN"), require = 0)
    private static void koamc$afterPat(LivingEntity entity, @Coerce Object playerConfig, CallbackInfoReturnable<?> cir) {
        PatPatCompat.onLocalPat(entity, playerConfig);
    }
}
