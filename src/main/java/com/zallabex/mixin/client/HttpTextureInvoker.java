package com.zallabex.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The vanilla legacy-skin normalizer, reachable for sources that fetch
 * their own bytes, so that skins in the legacy layout get the same
 * treatment as those coming through the vanilla texture download.
 */
@Mixin(HttpTexture.class)
public interface HttpTextureInvoker {

    /**
     * The prefixed name keeps this invoker from clashing with other methods added to HttpTexture.
     */
    @Invoker("processLegacySkin")
    NativeImage koamc$processLegacySkin(NativeImage skin);
}
