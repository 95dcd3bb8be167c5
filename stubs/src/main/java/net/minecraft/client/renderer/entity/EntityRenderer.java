// Stand-in for Minecraft's EntityRenderer: extracts a render state from an entity; submitting draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = (float) entity.getBoundingBox().getXsize();
        state.boundingBoxHeight = (float) entity.getBoundingBox().getYsize();
        state.eyeHeight = (float) (entity.getEyeY() - entity.getY());
        state.lightCoords = entityRenderDispatcher.getPackedLightCoords(entity, partialTick);
        state.shadowRadius = getShadowRadius(state);
    }

    /** The stand-in's world has no light sources. */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        // Fixed at 0 in this stub; Minecraft reads the block light at pos and gives 15 for an
        // entity on fire.
        return 0;
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    /**
     * Empty here; Minecraft's EntityRenderer submits the name tag and leashes from this state.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
