/*
 * Draws a block avatar entity as a white-concrete block model whose quads are retextured with a
 * player skin. During extraction it settles position, yaw and visibility from the avatar's state
 * and its owning player. It then tesselates the concrete model at the avatar's block position with
 * one of three block renderers and copies each quad's geometry, colors and light into the render
 * state. submit picks a skin texture and writes the stored quads into a cached solid render type,
 * plus an outline pass when an outline color is set.
 */
package me.dranevex.camocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.model.BlockAvatarModel;
import me.dranevex.camocraft.client.skin.ClientSkinManager;
import me.dranevex.camocraft.entity.BlockAvatarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/// Renders a block avatar as a skin-textured block lit like a real block in the world.
public final class BlockAvatarRenderer extends EntityRenderer<BlockAvatarEntity, BlockAvatarRenderState> {
    /// Block whose model supplies the quads and lighting for the avatar.
    private static final BlockState LIGHTING_STATE = Blocks.WHITE_CONCRETE.defaultBlockState();
    /**
     * A fixed seed keeps any random choices in the block model the same on every frame.
     */
    private static final long MODEL_SEED = 42L;

    private final ModelBlockRenderer smoothCulledRenderer;
    private final ModelBlockRenderer flatCulledRenderer;
    private final ModelBlockRenderer flatUnculledRenderer;

    public BlockAvatarRenderer(EntityRendererProvider.Context context) {
        super(context);
        Minecraft client = Minecraft.getInstance();
        smoothCulledRenderer = new ModelBlockRenderer(true, true, client.getBlockColors());
        flatCulledRenderer = new ModelBlockRenderer(false, true, client.getBlockColors());
        flatUnculledRenderer = new ModelBlockRenderer(false, false, client.getBlockColors());
        // The avatar casts no shadow; getShadowRadius also returns 0.
        this.shadowRadius = 0f;
    }

    @Override
    public BlockAvatarRenderState createRenderState() {
        return new BlockAvatarRenderState();
    }

    @Override
    public void extractRenderState(BlockAvatarEntity entity, BlockAvatarRenderState state, float tickProgress) {
        super.extractRenderState(entity, state, tickProgress);
        state.avatarUuid = entity.getUUID();
        state.ownerUuid = entity.getOwnerUuid();
        state.avatarState = entity.getAvatarState();
        // The default yaw interpolates the entity's own rotation. The moving and frozen branches
        // below may replace it.
        state.yRot = Mth.rotLerp(tickProgress, entity.yRotO, entity.getYRot());
        // Quads are rebuilt every frame. Clearing them first means an early return leaves an empty
        // list, not last frame's quads.
        state.clearLitQuads();

        Minecraft client = Minecraft.getInstance();
        AbstractClientPlayer ownerPlayer = findOwner(client, state.ownerUuid);
        // A moving avatar with its owner in the level takes the owner's interpolated position,
        // body yaw and packed light, so the block follows the player smoothly between ticks.
        // Without an owner it keeps the entity's own values.
        if (entity.getAvatarState() == BlockAvatarEntity.STATE_MOVING && ownerPlayer != null) {
            // Follow the owner's interpolated position, body yaw and light.
            state.x = Mth.lerp(tickProgress, ownerPlayer.xOld, ownerPlayer.getX());
            state.y = Mth.lerp(tickProgress, ownerPlayer.yOld, ownerPlayer.getY());
            state.z = Mth.lerp(tickProgress, ownerPlayer.zOld, ownerPlayer.getZ());
            state.yRot = Mth.rotLerp(tickProgress, ownerPlayer.yBodyRotO, ownerPlayer.yBodyRot);
            state.lightCoords = this.entityRenderDispatcher.getPackedLightCoords(ownerPlayer, tickProgress);
        }
        // A frozen avatar keeps its interpolated yaw unless the rotation manager holds degrees for
        // the owner.
        if (entity.getAvatarState() == BlockAvatarEntity.STATE_FROZEN) {
            // Use the owner's tracked model rotation when one is known.
            Float authoritativeRotation = ModelRotationManager.getDegrees(state.ownerUuid);
            if (authoritativeRotation != null) {
                state.yRot = authoritativeRotation;
            }
        }
        // Result and free-snapshot avatars stay visible even when the owner is a hunter. Avatars
        // in any other state are skipped for hunter owners.
        boolean immutableSnapshot = state.avatarState == BlockAvatarEntity.STATE_RESULT
                || state.avatarState == BlockAvatarEntity.STATE_FREE_SNAPSHOT;
        boolean staleHunterProxy = !immutableSnapshot && ClientGameState.isHunter(state.ownerUuid);
        // && binds tighter than ||, so the last three conditions form one term: it is true only
        // when the owner is the local player and the camera is first person.
        state.skipRender = staleHunterProxy
                || ClientGameState.shouldHideHiderFromSelf(state.ownerUuid)
                || ClientGameState.shouldHideInvisibleHider(state.ownerUuid)
                // Hidden from the owner's own first-person view.
                || ownerPlayer != null
                && ownerPlayer == client.player
                && client.options.getCameraType().isFirstPerson();

        if (state.skipRender) {
            // A skipped avatar keeps its empty quad list, and submit returns before drawing.
            state.shadowRadius = 0f;
            return;
        }

        // Without a level no quads are captured, so the avatar's solid pass writes no geometry
        // this frame.
        if (client.level == null) return;
        // Moving and free-snapshot avatars use flat, unculled quads lit with the avatar's own
        // light. Every other state uses the world's culled lighting, smooth or flat according to
        // the ambient occlusion option.
        if (state.avatarState != BlockAvatarEntity.STATE_MOVING
                && state.avatarState != BlockAvatarEntity.STATE_FREE_SNAPSHOT) {
            extractVanillaBlockLighting(client, state);
        } else {
            extractMovingBlockLighting(client, state);
        }
    }

    /**
     * Scans the level's players in order. It returns null when there is no level, the UUID is
     * null, or no player matches.
     */
    private static AbstractClientPlayer findOwner(Minecraft client, UUID ownerUuid) {
        if (client.level == null || ownerUuid == null) {
            return null;
        }
        for (AbstractClientPlayer player : client.level.players()) {
            if (ownerUuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Flat, unculled lighting that uses the avatar's own light coordinates for every vertex.
     */
    private void extractMovingBlockLighting(Minecraft client, BlockAvatarRenderState state) {
        // Lighting is sampled as if a concrete block stood in the block containing the avatar; for
        // example (3.7, 64.0, -0.2) floors to (3, 64, -1).
        BlockPos blockPos = BlockPos.containing(state.x, state.y, state.z);
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(LIGHTING_STATE);
        // Yaw snaps to the nearest quarter turn: 100 divides to 1.11, rounds to 1 and gives 90,
        // while 136 divides to 1.51, rounds to 2 and gives 180.
        float yRot = Math.round(state.yRot / 90.0f) * 90.0f;
        ModelBlockRenderer renderer = flatUnculledRenderer;
        // Every emitted quad is copied with state.lightCoords forced onto all four vertices,
        // replacing the per-vertex light the renderer computed.
        renderer.tesselateBlock((cX, cY, cZ, bakedQuad, quadInstance) ->
                copyLitQuad(state, cX, cY, cZ, bakedQuad, quadInstance, yRot, state.lightCoords), 0, 0, 0, client.level, blockPos, LIGHTING_STATE, model, MODEL_SEED);
    }

    /**
     * Culled world lighting from the block renderer, smooth when ambient occlusion is enabled.
     */
    private void extractVanillaBlockLighting(Minecraft client, BlockAvatarRenderState state) {
        // The option value is compared with Boolean.TRUE, so a null value selects the flat
        // renderer.
        boolean smooth = Boolean.TRUE.equals(client.options.ambientOcclusion().get());
        ModelBlockRenderer renderer = smooth ? smoothCulledRenderer : flatCulledRenderer;
        BlockPos blockPos = BlockPos.containing(state.x, state.y, state.z);
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(LIGHTING_STATE);
        float yRot = Math.round(state.yRot / 90.0f) * 90.0f;
        // A null forced light keeps the per-vertex light the block renderer computed for this
        // world position.
        renderer.tesselateBlock((cX, cY, cZ, bakedQuad, quadInstance) ->
                copyLitQuad(state, cX, cY, cZ, bakedQuad, quadInstance, yRot, null), 0, 0, 0, client.level, blockPos, LIGHTING_STATE, model, MODEL_SEED);
    }

    /**
     * Snapshot one tesselated quad -- positions centred on the avatar, skin UVs,
     * vertex colors and per-vertex lightmap coords (or the forced light, if given).
     */
    private static void copyLitQuad(
            BlockAvatarRenderState state, float cX, float cY, float cZ, BakedQuad bakedQuad,
            QuadInstance quadInstance, float yRot, Integer forcedLight) {
        // The slot may be reused from an earlier frame. Every field read later is overwritten
        // below.
        BlockAvatarRenderState.LitQuad target = state.nextLitQuad();
        Direction face = bakedQuad.direction();
        Vector3fc worldNormal = face.getUnitVec3f();
        target.face = face;
        target.normalX = worldNormal.x();
        target.normalY = worldNormal.y();
        target.normalZ = worldNormal.z();

        // Maps the world-facing side back to the side of the unrotated avatar, so each face shows
        // the skin area for that side whatever the yaw.
        Direction modelFace = toModelFace(bakedQuad.direction(), yRot);

        // The unwind angle is 180 - yRot. At yRot 180 it is 0, with cos 1 and sin 0, so unwoundX =
        // -localX and unwoundZ = localZ.
        float orientationUnwind = (float) Math.toRadians(180.0F - yRot);
        float cos = Mth.cos(orientationUnwind);
        float sin = Mth.sin(orientationUnwind);
        for (int i = 0; i < 4; i++) {
            Vector3fc pos = bakedQuad.position(i);
            int j = i * 3;
            // x and z shift by -0.5 so the block is centred on the entity's origin, while y starts
            // at its feet. With zero offsets, vertex (1, 1, 0) becomes (0.5, 1, -0.5).
            target.positions[j]     = cX + pos.x() - 0.5f;
            target.positions[j + 1] = cY + pos.y();
            target.positions[j + 2] = cZ + pos.z() - 0.5f;

            // At yRot 90 the unwind angle is 90, with cos 0 and sin 1, so vertex (1, 0, 0) has
            // localX 0.5 and localZ -0.5 and unwinds to x -0.5, y 0.5, z 0.5.
            float localX = pos.x() - 0.5f;
            float localZ = pos.z() - 0.5f;
            float unwoundX = -cos * localX + sin * localZ;
            // Height is flipped around the centre: the block's top (y 1) gives -0.5 and its bottom
            // (y 0) gives 0.5.
            float unwoundY = 0.5f - pos.y();
            float unwoundZ = sin * localX + cos * localZ;
            BlockAvatarModel.writeSkinUv(
                    modelFace,
                    unwoundX,
                    unwoundY,
                    unwoundZ,
                    target.uvs,
                    i * 2);
            target.colors[i] = quadInstance.getColor(i);
            // A forced light overrides every vertex. Otherwise each vertex's light is combined
            // with the quad material's light emission.
            target.lightCoords[i] = forcedLight != null
                    ? forcedLight
                    : quadInstance.getLightCoordsWithEmission(i, bakedQuad.materialInfo().lightEmission());
        }
    }

    @Override
    public void submit(BlockAvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        // Hidden avatars end here, before any geometry or the base class submit.
        if (state.skipRender) return;

        // Snapshots prefer the avatar's own skin, others the owner's; then the other one, then grey.
        boolean snapshot = state.avatarState == BlockAvatarEntity.STATE_RESULT
                || state.avatarState == BlockAvatarEntity.STATE_FREE_SNAPSHOT;
        // For example, a result snapshot first tries the avatar's own UUID, then the owner's, and
        // finally the opaque grey texture.
        Identifier texture = ClientSkinManager.getOverrideTexture(snapshot ? state.avatarUuid : state.ownerUuid);
        if (texture == null) texture = ClientSkinManager.getOverrideTexture(snapshot ? state.ownerUuid : state.avatarUuid);
        if (texture == null) texture = ClientSkinManager.getOpaqueGreyTexture();

        // The callback runs later against the state's quad list, so the state must not be refilled
        // until it has drawn.
        collector.submitCustomGeometry(poseStack, BlockAvatarRenderTypes.solid(texture), (pose, buffer) -> {
            writeLitGeometry(state, pose, buffer);
        });
        // The outline pass reuses the same quads.
        if (state.outlineColor != 0x00000000) {
            collector.submitCustomGeometry(
                    poseStack, RenderTypes.outline(texture), (pose, buffer) -> {
                        writeOutlineGeometry(state, pose, buffer);
                    });
        }
        super.submit(state, poseStack, collector, cameraRenderState);
    }

    private static void writeLitGeometry(
            BlockAvatarRenderState state, PoseStack.Pose pose, VertexConsumer buffer) {
        // Only the first litQuadCount slots are written, four vertices each, with the face normal
        // transformed by the pose.
        for (int q = 0; q < state.litQuadCount(); q++) {
            BlockAvatarRenderState.LitQuad lit =
                    state.litQuad(q);
            for (int i = 0; i < 4; i++) {
                int j = i * 3;
                int k = i * 2;
                buffer.addVertex(pose, lit.positions[j], lit.positions[j + 1], lit.positions[j + 2])
                        .setColor(lit.colors[i])
                        .setUv(lit.uvs[k], lit.uvs[k + 1])
                        .setLight(lit.lightCoords[i])
                        .setNormal(pose, lit.normalX, lit.normalY, lit.normalZ);
            }
        }
    }

    private static void writeOutlineGeometry(
            BlockAvatarRenderState state, PoseStack.Pose pose, VertexConsumer buffer) {
        for (int q = 0; q < state.litQuadCount(); q++) {
            BlockAvatarRenderState.LitQuad lit =
                    state.litQuad(q);
            for (int i = 0; i < 4; i++) {
                int j = i * 3;
                int k = i * 2;
                // The outline pass writes only position, UV and the outline color, with no light
                // or normal.
                buffer.addVertex(pose, lit.positions[j], lit.positions[j + 1], lit.positions[j + 2])
                        .setUv(lit.uvs[k], lit.uvs[k + 1])
                        .setColor(state.outlineColor);
            }
        }
    }

    @Override
    protected float getShadowRadius(BlockAvatarRenderState state) {
        // Always zero, matching the shadow radius set in the constructor.
        return 0f;
    }

    /**
     * Finds the model face whose rotated direction matches the given world face,
     * falling back to the world face itself.
     */
    private static Direction toModelFace(Direction worldFace, float yRot) {
        // Tries the six model faces in enum order: x and y steps are negated, the result is
        // rotated by the unwind angle, and the first face whose result lies nearest the world face
        // wins. At yRot 180 the unwind is 0, so DOWN gives (0, 1, 0) and is returned for world UP.
        for (Direction modelFace : Direction.values()) {
            float wx = -modelFace.getStepX();
            float wy = -modelFace.getStepY();
            float wz = modelFace.getStepZ();
            float orientationUnwind = (float) Math.toRadians(180.0F - yRot);
            float rx = Mth.cos(orientationUnwind) * wx + Mth.sin(orientationUnwind) * wz;
            float ry = wy;
            float rz = -Mth.sin(orientationUnwind) * wx + Mth.cos(orientationUnwind) * wz;
            if (Direction.getApproximateNearest(rx, ry, rz) == worldFace) {
                return modelFace;
            }
        }
        // Reached only when no model face maps onto the given world face.
        return worldFace;
    }
}
