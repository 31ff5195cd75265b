// Stand-in for Minecraft's GameRenderer: shader lookups; no shaders are loaded, so they give null.
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }
}
