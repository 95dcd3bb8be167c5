/*
 * Casts a ray through the client's loaded entities and reports whether it hits one and, if so, the
 * color of the texel under the nearest hit point. `sample` tests every non-spectator entity near
 * the ray segment and chooses a test by type. Block avatars are treated as a unit cube whose hit
 * point is rotated into model space and looked up in override paint. Players are raycast as
 * humanoids and read from override paint or the live skin texture on the GPU. Other pickable
 * entities use the shared slab box test and block the ray without a color.
 */
package me.dranevex.camocraft.client.paint;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.model.BlockAvatarModel;
import me.dranevex.camocraft.client.skin.ClientSkinManager;
import me.dranevex.camocraft.entity.BlockAvatarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * All members are static; the private constructor keeps the class from being instantiated.
 */
final class EntityAlbedoPicker {
    /**
     * One tolerance serves three checks: direction components this small count as parallel to an
     * axis, entry may exceed exit by this much on grazing hits, and hits may lie this far beyond
     * the maximum distance.
     */
    private static final double RAY_EPSILON = 1.0e-7;

    private EntityAlbedoPicker() {}

    /**
     * A hit with a null argb means an entity stopped the ray but supplied no color, as plain
     * pickable entities do.
     */
    record Sample(boolean hit, Integer argb) {
        private static final Sample MISS = new Sample(false, null);
    }

    static Sample sample(Minecraft minecraft, Vec3 origin, Vec3 direction, double maximumDistance) {
        if (minecraft.level == null || maximumDistance <= 0.0) return Sample.MISS;

        // Normalizing makes every slab parameter a world distance, so candidate distances from the
        // different entity types compare directly and can be checked against maximumDistance.
        Vec3 rayDirection = direction.normalize();
        Vec3 end = origin.add(rayDirection.scale(maximumDistance));
        // The segment's own bounds are flat for an axis-aligned ray, e.g. zero width in x and z
        // when looking straight up, so the 2-block margin keeps nearby entities in the query.
        AABB search = new AABB(origin, end).inflate(2.0);
        Candidate nearest = null;

        for (Entity entity : minecraft.level.getEntities((Entity) null, search, target -> !target.isSpectator())) {
            Candidate candidate = null;
            if (entity instanceof BlockAvatarEntity avatar) {
                candidate = sampleBlockAvatar(minecraft, avatar, origin, rayDirection, maximumDistance);
            } else if (entity instanceof AbstractClientPlayer player) {
                candidate = samplePlayer(minecraft, player, origin, rayDirection, maximumDistance);
            } else if (entity.isPickable()) {
                Double distance = intersectBox(origin, rayDirection,
                    entity.getBoundingBox().inflate(Math.max(0.0, entity.getPickRadius())), maximumDistance);
                if (distance != null) candidate = new Candidate(distance, null);
            }
            // The strict comparison means that on equal distances the entity found first is kept.
            if (candidate != null && (nearest == null || candidate.distance() < nearest.distance())) {
                nearest = candidate;
            }
        }
        return nearest == null ? Sample.MISS : new Sample(true, nearest.argb());
    }

    private static Candidate samplePlayer(Minecraft minecraft, AbstractClientPlayer player, Vec3 origin,
                                          Vec3 direction, double maximumDistance) {
        // Players replaced by an avatar, hidden from the viewer, or the local player in first
        // person are not drawn, so they let the ray pass.
        if (ClientGameState.shouldReplaceAvatar(player.getUUID())
            || ClientGameState.shouldHideHiderFromSelf(player.getUUID())
            || player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
            return null;
        }

        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 renderedPosition = player.getPosition(partialTick);
        // The ray origin is moved into coordinates relative to the partial-tick position, so the
        // hit matches where the player is drawn this frame.
        PaintGeometry.Hit hit = PaintGeometry.raycastHumanoid(player,
            origin.subtract(renderedPosition), direction, maximumDistance);
        if (hit == null) return null;

        // Override paint takes priority; the live texture read is the fallback and returns null
        // off the render thread, in which case the player still blocks the ray without a color.
        Integer color = ClientSkinManager.sampleOverridePixel(player.getUUID(), hit.texU(), hit.texV());
        if (color == null) {
            color = sampleLiveTexture(minecraft, player.getSkin().body().texturePath(), hit.texU(), hit.texV());
        }
        return new Candidate(hit.distance(), forceOpaque(color));
    }

    private static Candidate sampleBlockAvatar(Minecraft minecraft, BlockAvatarEntity avatar, Vec3 origin,
                                               Vec3 direction, double maximumDistance) {
        // Result and free-snapshot markers are always hittable; other avatars are skipped when a
        // hunter owns them or when they are hidden from the viewer.
        boolean resultMarker = avatar.getAvatarState() == BlockAvatarEntity.STATE_RESULT
            || avatar.getAvatarState() == BlockAvatarEntity.STATE_FREE_SNAPSHOT;
        if (!resultMarker && ClientGameState.isHunter(avatar.getOwnerUuid())) return null;
        if (!resultMarker && ClientGameState.shouldHideHiderFromSelf(avatar.getOwnerUuid())) return null;

        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        AbstractClientPlayer owner = findPlayer(minecraft, avatar.getOwnerUuid());
        if (owner != null && owner == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) return null;

        Vec3 renderedPosition;
        float renderedYaw;
        // A moving avatar is drawn at its owner's interpolated position and body yaw, so the ray
        // is tested there; otherwise the avatar's own interpolated pose is used.
        if (avatar.getAvatarState() == BlockAvatarEntity.STATE_MOVING && owner != null) {
            renderedPosition = owner.getPosition(partialTick);
            renderedYaw = Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot);
        } else {
            renderedPosition = avatar.getPosition(partialTick);
            renderedYaw = Mth.rotLerp(partialTick, avatar.yRotO, avatar.getYRot());
        }
        // A frozen avatar uses the rotation held by ModelRotationManager for its owner whenever
        // one is present.
        if (avatar.getAvatarState() == BlockAvatarEntity.STATE_FROZEN) {
            Float authoritative = ModelRotationManager.getDegrees(avatar.getOwnerUuid());
            if (authoritative != null) renderedYaw = authoritative;
        }

        // A 1x1x1 cube centered on x and z with its base at the rendered y.
        AABB cube = new AABB(renderedPosition.x - 0.5, renderedPosition.y, renderedPosition.z - 0.5,
            renderedPosition.x + 0.5, renderedPosition.y + 1.0, renderedPosition.z + 0.5);
        BoxHit hit = intersectBoxWithFace(origin, direction, cube, maximumDistance);
        if (hit == null) return null;

        // The yaw is snapped to a multiple of 90 degrees, e.g. 130 gives round(1.44) = 1, which is
        // 90.
        float snappedYaw = Math.round(renderedYaw / 90.0F) * 90.0F;
        Direction modelFace = toModelFace(hit.face(), snappedYaw);
        float localX = (float) (hit.point().x - renderedPosition.x);
        float localY = (float) (hit.point().y - renderedPosition.y);
        float localZ = (float) (hit.point().z - renderedPosition.z);
        // The point uses the same rotation as toModelFace; at yaw 0 the angle is 180 degrees, so
        // modelX = localX and modelZ = -localZ, while modelY runs from 0.5 at the base to -0.5 at
        // the top.
        float angle = (float) Math.toRadians(180.0F - snappedYaw);
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        float modelX = -cos * localX + sin * localZ;
        float modelY = 0.5F - localY;
        float modelZ = sin * localX + cos * localZ;
        float[] uv = new float[2];
        BlockAvatarModel.writeSkinUv(modelFace, modelX, modelY, modelZ, uv, 0);
        // uv is scaled onto a 64x64 grid and clamped, so 0.5 gives 32 and 1.0 gives 64, which
        // clamps to 63.
        int textureX = Mth.clamp((int) Math.floor(uv[0] * 64.0F), 0, 63);
        int textureY = Mth.clamp((int) Math.floor(uv[1] * 64.0F), 0, 63);

        // Result markers prefer their own paint and fall back to the owner's; live avatars the reverse.
        Integer color = ClientSkinManager.sampleOverridePixel(
            resultMarker ? avatar.getUUID() : avatar.getOwnerUuid(), textureX, textureY);
        if (color == null) {
            color = ClientSkinManager.sampleOverridePixel(
                resultMarker ? avatar.getOwnerUuid() : avatar.getUUID(), textureX, textureY);
        }

        // With no paint under either UUID, a fixed opaque fallback color is returned, so avatars
        // always report a color.
        return new Candidate(hit.distance(), color == null ? 0xFF8C9196 : forceOpaque(color));
    }

    /**
     * Linear scan of the level's players; null when the level or UUID is missing or nobody
     * matches.
     */
    private static AbstractClientPlayer findPlayer(Minecraft minecraft, UUID uuid) {
        if (minecraft.level == null || uuid == null) return null;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (uuid.equals(player.getUUID())) return player;
        }
        return null;
    }

    /**
     * Each model face normal is rotated the way hit points are, with x and y negated, and the face
     * whose rotated normal points nearest to worldFace is returned. At yaw 0, NORTH (0,0,-1)
     * rotates to (0,0,1), so a world SOUTH hit maps to model NORTH. If none matches, the world
     * face is returned unchanged.
     */
    private static Direction toModelFace(Direction worldFace, float snappedYaw) {
        for (Direction modelFace : Direction.values()) {
            float x = -modelFace.getStepX();
            float y = -modelFace.getStepY();
            float z = modelFace.getStepZ();
            float angle = (float) Math.toRadians(180.0F - snappedYaw);
            float rotatedX = Mth.cos(angle) * x + Mth.sin(angle) * z;
            float rotatedZ = -Mth.sin(angle) * x + Mth.cos(angle) * z;
            if (Direction.getApproximateNearest(rotatedX, y, rotatedZ) == worldFace) return modelFace;
        }
        return worldFace;
    }

    /**
     * Keeps the RGB bits and forces alpha to 0xFF, e.g. 0x00123456 becomes 0xFF123456; null stays
     * null.
     */
    private static Integer forceOpaque(Integer color) {
        return color == null ? null : 0xFF000000 | color & 0x00FFFFFF;
    }

    private static Integer sampleLiveTexture(Minecraft minecraft, Identifier textureId, int x, int y) {
        // GL calls need the render thread's context, so calls from other threads get no color.
        if (!RenderSystem.isOnRenderThread()) return null;
        try {
            AbstractTexture abstractTexture = minecraft.getTextureManager().getTexture(textureId);
            GpuTexture gpuTexture = abstractTexture.getTexture();
            if (!(gpuTexture instanceof GlTexture glTexture) || gpuTexture.isClosed()) return null;
            int width = gpuTexture.getWidth(0);
            int height = gpuTexture.getHeight(0);
            // Capping each side at 256 keeps the buffer below at most 256*256*4 = 262144 bytes.
            if (width <= 0 || height <= 0 || width > 256 || height > 256) return null;

            // Coordinates arrive on a 64-texel grid and are scaled to the real size, e.g. x = 10
            // on a 128-wide texture reads column 20.
            int sampleX = Mth.clamp(x * width / 64, 0, width - 1);
            int sampleY = Mth.clamp(y * height / 64, 0, height - 1);
            // glGetTexImage obeys the pack parameters and writes into a bound pixel pack buffer if
            // one is set, so all of these are saved here and restored in the finally block,
            // leaving the renderer's state unchanged.
            int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int previousPackAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
            int previousPackRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
            int previousPackSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
            int previousPackSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
            int previousPackImageHeight = GL11.glGetInteger(GL12.GL_PACK_IMAGE_HEIGHT);
            int previousPackSkipImages = GL11.glGetInteger(GL12.GL_PACK_SKIP_IMAGES);
            int previousPixelPackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            try {
                // With no pack buffer bound, the destination is client memory, and the reset pack
                // settings give tightly packed rows that the offset formula below relies on.
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL12.GL_PACK_IMAGE_HEIGHT, 0);
                GL11.glPixelStorei(GL12.GL_PACK_SKIP_IMAGES, 0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTexture.glId());
                // Up to 262144 bytes is more than LWJGL's 64 KiB MemoryStack holds, so the buffer is
                // allocated off-heap and freed below.
                ByteBuffer rgba = MemoryUtil.memAlloc(width * height * 4);
                try {
                    // glGetTexImage reads the whole level-0 image, which is why the full texture
                    // size is allocated even though only one texel is used.
                    GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
                    // Four bytes per texel, row-major, e.g. (10, 3) on a 64-wide texture starts at
                    // (3*64+10)*4 = 808; the R, G, B, A bytes are repacked as ARGB.
                    int offset = (sampleY * width + sampleX) * 4;
                    return (rgba.get(offset + 3) & 0xFF) << 24
                        | (rgba.get(offset) & 0xFF) << 16
                        | (rgba.get(offset + 1) & 0xFF) << 8
                        | rgba.get(offset + 2) & 0xFF;
                } finally {
                    MemoryUtil.memFree(rgba);
                }
            } finally {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, previousPackAlignment);
                GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, previousPackRowLength);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, previousPackSkipPixels);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, previousPackSkipRows);
                GL11.glPixelStorei(GL12.GL_PACK_IMAGE_HEIGHT, previousPackImageHeight);
                GL11.glPixelStorei(GL12.GL_PACK_SKIP_IMAGES, previousPackSkipImages);
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPixelPackBuffer);
            }
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Same box test as intersectBoxWithFace, but only the distance is kept, for entities that have
     * no texture lookup.
     */
    private static Double intersectBox(Vec3 origin, Vec3 direction, AABB box, double maximumDistance) {
        BoxHit hit = intersectBoxWithFace(origin, direction, box, maximumDistance);
        return hit == null ? null : hit.distance();
    }

    /**
     * Slab test: near is the latest entry and far the earliest exit across the three axes, each
     * remembering its face. For origin x = -2, direction +x and a box spanning x 0 to 1 that
     * contains the ray's y and z, near is 2 through WEST and far is 3 through EAST, so the result
     * is distance 2 on WEST.
     */
    private static BoxHit intersectBoxWithFace(Vec3 origin, Vec3 direction, AABB box, double maximumDistance) {
        double near = Double.NEGATIVE_INFINITY;
        double far = Double.POSITIVE_INFINITY;
        Direction nearFace = null;
        Direction farFace = null;
        AxisHit x = axis(origin.x, direction.x, box.minX, box.maxX, Direction.WEST, Direction.EAST);
        AxisHit y = axis(origin.y, direction.y, box.minY, box.maxY, Direction.DOWN, Direction.UP);
        AxisHit z = axis(origin.z, direction.z, box.minZ, box.maxZ, Direction.NORTH, Direction.SOUTH);
        if (x == null || y == null || z == null) return null;
        for (AxisHit axis : new AxisHit[]{x, y, z}) {
            if (axis.near() > near) {
                near = axis.near();
                nearFace = axis.nearFace();
            }
            if (axis.far() < far) {
                far = axis.far();
                farFace = axis.farFace();
            }
            if (near > far + RAY_EPSILON) return null;
        }

        double distance;
        Direction face;
        // An origin inside the box has near < 0 <= far, so the exit face is reported; a box fully
        // behind the origin is a miss.
        if (near >= 0.0) {
            distance = near;
            face = nearFace;
        } else if (far >= 0.0) {
            distance = far;
            face = farFace;
        } else {
            return null;
        }
        // A face stays null only when every direction component is below the tolerance, since only
        // unbounded parallel axes leave the interval untouched.
        if (face == null || distance > maximumDistance + RAY_EPSILON) return null;
        return new BoxHit(distance, face, origin.add(direction.scale(distance)));
    }

    /**
     * Returns the ray's parameter interval inside one slab, or null when a parallel ray lies
     * outside it and so can never enter.
     */
    private static AxisHit axis(double origin, double direction, double minimum, double maximum,
                                Direction minimumFace, Direction maximumFace) {
        if (Math.abs(direction) < RAY_EPSILON) {
            if (origin < minimum || origin > maximum) return null;
            return new AxisHit(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, minimumFace, maximumFace);
        }
        double first = (minimum - origin) / direction;
        double second = (maximum - origin) / direction;
        Direction firstFace = minimumFace;
        Direction secondFace = maximumFace;
        // A negative direction enters through the maximum side, so the values and faces swap, e.g.
        // moving toward -x enters through EAST.
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
            Direction faceSwap = firstFace;
            firstFace = secondFace;
            secondFace = faceSwap;
        }
        return new AxisHit(first, second, firstFace, secondFace);
    }

    /**
     * argb is null for entities that block the ray without a sampled color.
     */
    private record Candidate(double distance, Integer argb) {}
    private record BoxHit(double distance, Direction face, Vec3 point) {}
    private record AxisHit(double near, double far, Direction nearFace, Direction farFace) {}
}
