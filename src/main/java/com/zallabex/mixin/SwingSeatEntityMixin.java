package com.zallabex.mixin;

import com.zallabex.entity.WhispersEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Casual Swing ({@code euphy.upo.casualswing}) asks its swing seat whether
 * a sitter folds its legs. Any companion riding the seat is reported as a
 * folded-leg sitter.
 *
 * Pseudo and remap = false because Casual Swing is optional: when its
 * class is absent the injection simply never applies.
 */
@Pseudo
@Mixin(targets = "euphy.upo.casualswing.content.entity.SwingSeatEntity", remap = false)
public abstract class SwingSeatEntityMixin {

    /**
     * The handler is static because the target is static. The return value is forced only for
     * companions; every other entity falls through to the seat's own answer.
     */
    @Inject(method = "isFoldedLegSitter(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void koamc$companionFoldsLegs(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof WhispersEntity) {
            cir.setReturnValue(true);
        }
    }
}
