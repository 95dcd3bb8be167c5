/*
 * Draws a paintball entity with its baked model and texture at twice the model's size and a small
 * 0.1 shadow. The model is submitted with the state's light and outline color and no overlay.
 * Block light is reported at its maximum, so the ball is never darkened by low block light around
 * it.
 */
package me.dranevex.camocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.model.PaintballModel;
import me.dranevex.camocraft.entity.PaintballEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class PaintballRenderer extends EntityRenderer<PaintballEntity, EntityRenderState> {
    private static final Identifier TEXTURE = CamoCraft.id("textures/entity/paintball.png");
    private final PaintballModel model;

    public PaintballRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new PaintballModel(context.bakeLayer(PaintballModel.LAYER_LOCATION));
        this.shadowRadius = 0.1f;
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        poseStack.pushPose();
        // Doubles all three axes. The push and pop keep the scale away from the base class submit
        // that follows.
        poseStack.scale(2f, 2f, 2f);
        collector.submitModel(this.model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor, null);
        poseStack.popPose();
        super.submit(state, poseStack, collector, cameraRenderState);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    protected int getBlockLightLevel(PaintballEntity entity, BlockPos blockPos) {
        // 15 is the highest block light level, so the paintball always counts as fully block-lit
        // wherever it is.
        return 15;
    }
}
