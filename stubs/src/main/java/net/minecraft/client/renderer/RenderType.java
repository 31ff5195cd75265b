// Stand-in for Minecraft's RenderType: names how a texture is drawn (nothing is drawn here).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        // Builds a new object on every call; Minecraft caches these, giving one instance per
        // texture.
        return new CompositeRenderType("entity_cutout_no_cull", texture);
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class CompositeRenderType extends RenderType {
        private final ResourceLocation texture;

        CompositeRenderType(String name, ResourceLocation texture) {
            super(name);
            this.texture = texture;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + texture + "]";
        }
    }
}
