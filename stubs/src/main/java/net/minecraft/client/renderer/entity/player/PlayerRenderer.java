// Stand-in for Minecraft's PlayerRenderer: a player drawn through a PlayerModel, with NeoForge's RenderPlayerEvent around it.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

// Over Player, not AbstractClientPlayer: the stand-in client view holds the server's own player objects.
public class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel<Player>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // Adds no layers; Minecraft's PlayerRenderer adds armor, held items, cape and more here.
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public void render(Player entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(entity, partialTicks, poseStack)).isCanceled()) {
            return;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(entity, partialTicks, poseStack));
    }

    @Override
    public ResourceLocation getTextureLocation(Player entity) {
        // Every player gets this one wide skin; Minecraft's returns the player's own skin texture.
        return ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    }
}
