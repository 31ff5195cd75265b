/*
 * Renderer for the seat entity; it draws nothing itself and supplies only the texture path that
 * the renderer base type requires.
 */
package com.zallabex.entity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** The seat has no model: the renderer draws nothing, only the rider is seen. */
public class SeatRenderer extends EntityRenderer<SeatEntity> {

    /**
     * Returned for every seat; no model is drawn with it.
     */
    private static final ResourceLocation NO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("zallabex", "textures/entity/seat.png");

    public SeatRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(SeatEntity entity) {
        return NO_TEXTURE;
    }
}
