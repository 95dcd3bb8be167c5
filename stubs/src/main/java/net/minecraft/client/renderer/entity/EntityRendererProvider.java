// Stand-in for Minecraft's EntityRendererProvider: builds an entity type's renderer.
package net.minecraft.client.renderer.entity;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * Context bakes each layer afresh through ModelLayerRegistry, where Minecraft's Context bakes from
 * its entity model set.
 */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;

        public Context(EntityRenderDispatcher entityRenderDispatcher) {
            this.entityRenderDispatcher = entityRenderDispatcher;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        /** Bakes the layer registered under location with ModelLayerRegistry. */
        public ModelPart bakeLayer(ModelLayerLocation location) {
            return ModelLayerRegistry.create(location).bakeRoot();
        }
    }
}
