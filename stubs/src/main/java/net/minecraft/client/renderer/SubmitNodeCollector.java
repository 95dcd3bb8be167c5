// Stand-in for Minecraft's SubmitNodeCollector: collects draws from entity renderers; the stand-in draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Declares model and custom-geometry submissions; a CustomGeometryRenderer writes vertices for one
 * pose into the given buffer.
 */
public interface SubmitNodeCollector {
    <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack,
            Identifier texture, int lightCoords, int overlayCoords, int outlineColor, Object crumblingOverlay);

    void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
