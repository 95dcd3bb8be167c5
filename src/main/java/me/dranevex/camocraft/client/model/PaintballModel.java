package me.dranevex.camocraft.client.model;

import me.dranevex.camocraft.CamoCraft;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Entity model for the paintball: one 2-unit cube resting on the entity's feet. PaintballRenderer
 * draws it at twice its size, so it fills the 0.25-block paintball box.
 */
public final class PaintballModel extends EntityModel<EntityRenderState> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            CamoCraft.id("paintball"),
            "main"
    );

    public PaintballModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();

        // The cube's six faces take an 8x4 area at the top left of the 16x16 texture.
        mesh.getRoot().addOrReplaceChild(
                "ball",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.ZERO
        );

        return LayerDefinition.create(mesh, 16, 16);
    }
}
