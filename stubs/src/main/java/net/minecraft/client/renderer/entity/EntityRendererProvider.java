// Stand-in for Minecraft's EntityRendererProvider: builds a renderer from the shared render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;
        private final EntityModelSet modelSet;
        private final Font font;

        /**
         * Takes five services; Minecraft's Context also carries the item and block renderers and
         * the resource manager.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemInHandRenderer itemInHandRenderer,
                       ModelManager modelManager, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public Font getFont() {
            return font;
        }
    }
}
