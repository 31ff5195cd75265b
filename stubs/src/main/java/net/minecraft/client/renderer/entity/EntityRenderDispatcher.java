// Stand-in for Minecraft's EntityRenderDispatcher: finds each entity's renderer and knows the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private final Font font;
    private final EntityModelSet entityModels;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    public Camera camera = new Camera();
    @Nullable
    public Entity crosshairPickEntity;

    public EntityRenderDispatcher(Font font, EntityModelSet entityModels) {
        this.font = font;
        this.entityModels = entityModels;
    }

    /**
     * The level is ignored here; Minecraft's dispatcher keeps it.
     */
    public void prepare(Level level, Camera camera, @Nullable Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof Player) {
            // Every player gets the "default" renderer; Minecraft's dispatcher picks wide or slim
            // by the player's skin model.
            return (EntityRenderer<? super T>) playerRenderers.get("default");
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Renders one entity at (x, y, z) relative to the camera. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        // Only translates and draws; Minecraft's dispatcher also applies the renderer's offset and
        // draws shadow, fire and hitboxes.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }

    public Map<EntityType<?>, EntityRenderer<?>> getEntityRenderers() {
        return renderers;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemInHandRenderer,
                new ModelManager(), entityModels, font);
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }
}
