/*
 * Builds an entity model from six overlapping 16-unit cubes centred on the origin, one per
 * Direction, each drawing only its own face, on a 64x64 texture. writeSkinUv is a standalone
 * mapping from a point on one face to normalized coordinates in that 64x64 skin, with each face
 * given its own 16x16 cell.
 */
package me.dranevex.camocraft.client.model;

import java.util.Set;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.render.BlockAvatarRenderState;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.core.Direction;

public final class BlockAvatarModel extends EntityModel<BlockAvatarRenderState> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            CamoCraft.id("block_avatar"),
            "main"
    );

    public BlockAvatarModel(ModelPart root) {
        super(root);
    }

    /**
     * Every child has the same box from -8 to 8 on all three axes, so they coincide in space.
     * Passing Set.of(direction) keeps only the matching face, so each cube face becomes its own
     * ModelPart, named by the direction's serialized name.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();

        for (Direction direction : Direction.values()) {
            Set<Direction> facing = Set.of(direction);
            mesh.getRoot().addOrReplaceChild(
                    direction.getSerializedName(),
                    CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-8.0F, -8.0F, -8.0F, 16.0F, 16.0F, 16.0F, facing),
                    PartPose.ZERO
            );
        }

        // The 64x64 texture size is the same divisor writeSkinUv uses to normalize its pixel
        // coordinates.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static void writeSkinUv(
            Direction modelFace,
            float modelX,
            float modelY,
            float modelZ,
            float[] output,
            int offset
    ) {
        // Inputs are shifted by 0.5 and clamped to 0..1, so a coordinate from -0.5 to 0.5 covers a
        // full cell and anything outside lands on the cell edge.
        float x = clamp01(modelX + 0.5F);
        float y = clamp01(modelY + 0.5F);
        float z = clamp01(modelZ + 0.5F);

        float u;
        float v;

        // Cells in pixels: WEST u 0..16, NORTH 16..32, EAST 32..48, SOUTH 48..64, all at v 16..32.
        // DOWN takes u 16..32 and UP u 32..48, both at v 0..16. For example, NORTH at modelX 0 and
        // modelY 0 gives x = y = 0.5, so u = v = 24.
        switch (modelFace) {
            case DOWN -> {
                u = 16.0F + 16.0F * x;
                v = 16.0F * (1.0F - z);
            }
            case UP -> {
                u = 32.0F + 16.0F * x;
                v = 16.0F * (1.0F - z);
            }
            case WEST -> {
                u = 16.0F * (1.0F - z);
                v = 16.0F + 16.0F * y;
            }
            case NORTH -> {
                u = 16.0F + 16.0F * x;
                v = 16.0F + 16.0F * y;
            }
            case EAST -> {
                u = 32.0F + 16.0F * z;
                v = 16.0F + 16.0F * y;
            }
            case SOUTH -> {
                u = 64.0F - 16.0F * x;
                v = 16.0F + 16.0F * y;
            }
            default -> throw new IllegalArgumentException("Unknown cube face: " + modelFace);
        }

        // Dividing by the 64-pixel texture size gives 0..1 coordinates, so 24 becomes 0.375.
        output[offset] = u / 64.0F;
        output[offset + 1] = v / 64.0F;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
