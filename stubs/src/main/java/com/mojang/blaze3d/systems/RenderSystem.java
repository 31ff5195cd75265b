// Stand-in for Mojang's RenderSystem: GL state calls that do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    /**
     * Never calls the supplier, unlike the real one, which keeps the shader it gives.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {
    }
}
