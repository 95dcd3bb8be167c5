/*
 * Finds the colour seen along a view ray. Each pass clips against block outlines and first asks
 * EntityAlbedoPicker for an entity nearer than that block; if there is none, it intersects the
 * block's baked quads in block-local space. At the hit UV it reads the sprite's source image,
 * applies the block tint and alpha-composites the coplanar quads that share the nearest surface. A
 * nearly transparent result moves the ray past the block cell and casts again. When no quad can be
 * sampled, the particle sprite and then the map colour serve as fallbacks.
 */
package me.dranevex.camocraft.client.paint;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.dranevex.camocraft.mixin.client.SpriteContentsAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class BlockAlbedoPicker {

    /**
     * Shared tolerance for the ray/triangle tests and for treating a ray axis as parallel in
     * axisExit.
     */
    private static final double TRIANGLE_EPSILON = 1.0E-7;
    /**
     * Upper bound on the number of see-through block cells the ray may step through before sample
     * gives up with null.
     */
    private static final int MAX_TRANSPARENT_BLOCKS = 32;

    private BlockAlbedoPicker() {}

    /**
     * Returns an ARGB colour or null. It gives null when there is no level or player, when
     * lengthSqr is under 0.99, when nothing is hit, or after 32 passes. A block colour is always
     * returned with full alpha, while an entity colour is returned unchanged.
     */
    public static Integer sample(Minecraft minecraft, Vec3 origin, Vec3 direction) {
        if (minecraft.level == null || minecraft.player == null || direction.lengthSqr() < 0.99) {
            return null;
        }

        // The reach is the effective render distance in chunks times 16, but never below 32
        // blocks. For example, 12 chunks gives 192.
        double maximumDistance =
                Math.max(32.0, minecraft.options.getEffectiveRenderDistance() * 16.0);
        Vec3 normalizedDirection = direction.normalize();
        Vec3 maximumPoint = origin.add(normalizedDirection.scale(maximumDistance));
        Vec3 currentStart = origin;

        for (int passed = 0; passed < MAX_TRANSPARENT_BLOCKS; passed++) {
            BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                    currentStart,
                    maximumPoint,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    minecraft.player
            ));

            boolean hasBlockHit =
                    blockHit.getType() == HitResult.Type.BLOCK && !blockHit.isWorldBorderHit();
            // The entity search always starts from the original origin and stops at the current
            // block hit. An entity in front of the block therefore wins, and one behind it is
            // ignored.
            double entityMaximumDistance = hasBlockHit
                    ? origin.distanceTo(blockHit.getLocation())
                    : maximumDistance;

            EntityAlbedoPicker.Sample entity = EntityAlbedoPicker.sample(
                    minecraft,
                    origin,
                    normalizedDirection,
                    entityMaximumDistance
            );
            if (entity.hit()) {
                return entity.argb();
            }

            if (!hasBlockHit) {
                return null;
            }

            BlockPos pos = blockHit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(pos);
            MaterialSample material =
                    sampleBlock(minecraft, currentStart, normalizedDirection, blockHit, state, pos);

            if (!material.sampled()) {
                return fallbackBlockColor(minecraft, state, pos);
            }

            // An alpha of 8 or more counts as a visible surface and is forced opaque, so
            // 0x40336699 becomes 0xff336699. Anything fainter is treated as see-through.
            if ((material.argb() >>> 24) >= 8) {
                return 0xff000000 | (material.argb() & 0x00ffffff);
            }

            // The map colour of this block is used when the step fails, makes no progress, or
            // would end beyond the maximum distance.
            Vec3 next = advancePastBlockCell(currentStart, normalizedDirection, pos);
            if (next == null
                    || next.distanceToSqr(currentStart) < 1.0E-10
                    || next.distanceToSqr(origin) >= maximumDistance * maximumDistance) {
                return fallbackBlockColor(minecraft, state, pos);
            }

            currentStart = next;
        }

        return null;
    }

    /**
     * Intersects the ray with the block's own quads in coordinates relative to the block corner,
     * with the state's model offset subtracted. Any RuntimeException while looking up or sampling
     * the model gives an unsampled result.
     */
    private static MaterialSample sampleBlock(
            Minecraft minecraft,
            Vec3 rayStart,
            Vec3 direction,
            BlockHitResult blockHit,
            BlockState state,
            BlockPos pos
    ) {
        try {
            BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // The random source is seeded from state.getSeed(pos), so the parts collected for a
            // position are deterministic.
            model.collectParts(RandomSource.create(state.getSeed(pos)), parts);

            Vec3 modelOffset = state.getOffset(pos);
            Vec3 localOrigin = rayStart
                    .subtract(Vec3.atLowerCornerOf(pos))
                    .subtract(modelOffset);

            // Quads may lie up to 0.35 blocks beyond the outline hit point and still count. Since
            // the direction is unit length, this distance matches the t values of the triangle
            // tests.
            double maximumHitDistance = rayStart.distanceTo(blockHit.getLocation()) + 0.35;
            List<QuadHit> surfaceLayers =
                    findSurfaceLayers(parts, localOrigin, direction, maximumHitDistance);
            if (surfaceLayers.isEmpty()) {
                // Integer.MIN_VALUE is the marker sampleParticleColor returns when it cannot read
                // a colour.
                int particle = sampleParticleColor(minecraft, model, state, pos, blockHit);
                return particle == Integer.MIN_VALUE
                        ? new MaterialSample(0, false)
                        : new MaterialSample(particle, true);
            }

            // Layers are composited in ascending order of their render-layer ordinal, so higher
            // ordinals are drawn over lower ones.
            surfaceLayers.sort(Comparator.comparingInt(hit ->
                    hit.quad().materialInfo().layer().ordinal()));

            int color = 0;
            boolean sampled = false;

            // A layer whose sprite cannot be read is skipped. The running colour starts fully
            // transparent, so the first readable layer passes through sourceOver unchanged.
            for (QuadHit layer : surfaceLayers) {
                Integer layerColor = sampleQuadColor(minecraft, state, pos, layer);
                if (layerColor == null) {
                    continue;
                }

                sampled = true;
                color = sourceOver(color, layerColor);
            }

            if (!sampled) {
                int particle = sampleParticleColor(minecraft, model, state, pos, blockHit);
                return particle == Integer.MIN_VALUE
                        ? new MaterialSample(0, false)
                        : new MaterialSample(particle, true);
            }

            return new MaterialSample(color, true);
        } catch (RuntimeException exception) {
            return new MaterialSample(0, false);
        }
    }

    /**
     * Converts the hit's atlas UV into a 0..1 position within the quad's sprite and reads that
     * pixel. It returns null for a sprite with zero span or an unreadable image. Tinted quads are
     * multiplied by the tint source's colour for their tint index.
     */
    private static Integer sampleQuadColor(
            Minecraft minecraft,
            BlockState state,
            BlockPos pos,
            QuadHit hit
    ) {
        BakedQuad quad = hit.quad();
        var sprite = quad.materialInfo().sprite();
        float spanU = sprite.getU1() - sprite.getU0();
        float spanV = sprite.getV1() - sprite.getV0();
        if (Math.abs(spanU) < 1.0E-8F || Math.abs(spanV) < 1.0E-8F) {
            return null;
        }

        float relativeU = (hit.atlasU() - sprite.getU0()) / spanU;
        float relativeV = (hit.atlasV() - sprite.getV0()) / spanV;

        // Clamping to just below 1 keeps the pixel index inside the frame even when the hit is on
        // the far edge.
        Integer sampledColor = sampleSpriteSource(
                sprite,
                Mth.clamp(relativeU, 0.0F, 0.999999F),
                Mth.clamp(relativeV, 0.0F, 0.999999F)
        );
        if (sampledColor == null) {
            return null;
        }

        int color = sampledColor;

        if (quad.materialInfo().isTinted()) {
            BlockTintSource tintSource =
                    minecraft.getBlockColors().getTintSource(state, quad.materialInfo().tintIndex());

            if (tintSource != null) {
                int tint = tintSource.colorInWorld(state, minecraft.level, pos);
                color = multiplyRgb(color, tint);
            }
        }

        return color;
    }

    /**
     * Gathers hits from every part's per-face quad lists and its unculled null list. It then keeps
     * only those within 1.0E-4 of the nearest distance, so only quads stacked on the front surface
     * are blended.
     */
    private static List<QuadHit> findSurfaceLayers(
            List<BlockStateModelPart> parts,
            Vec3 origin,
            Vec3 direction,
            double maximumHitDistance
    ) {
        List<QuadHit> hits = new ArrayList<>();

        for (BlockStateModelPart part : parts) {
            for (Direction face : Direction.values()) {
                addHits(
                        part.getQuads(face),
                        origin,
                        direction,
                        maximumHitDistance,
                        hits
                );
            }

            addHits(part.getQuads(null), origin, direction, maximumHitDistance, hits);
        }

        if (hits.isEmpty()) {
            return hits;
        }

        double nearest = hits.stream()
                .mapToDouble(QuadHit::t)
                .min()
                .orElse(Double.MAX_VALUE);

        hits.removeIf(hit -> Math.abs(hit.t() - nearest) > 1.0E-4);
        return hits;
    }

    /**
     * Each quad is tested as the triangles 0-1-2 and 0-2-3, and only the nearer hit is kept. On a
     * tie, or a hit exactly on the shared diagonal, the first triangle is used.
     */
    private static void addHits(
            List<BakedQuad> quads,
            Vec3 origin,
            Vec3 direction,
            double maximumHitDistance,
            List<QuadHit> hits
    ) {
        for (BakedQuad quad : quads) {
            TriangleHit first = intersectTriangle(
                    origin,
                    direction,
                    quad.position(0),
                    quad.position(1),
                    quad.position(2)
            );

            TriangleHit second = intersectTriangle(
                    origin,
                    direction,
                    quad.position(0),
                    quad.position(2),
                    quad.position(3)
            );

            if (first != null && (second == null || first.t() <= second.t())) {
                addHit(quad, 0, 1, 2, first, maximumHitDistance, hits);
            } else if (second != null) {
                addHit(quad, 0, 2, 3, second, maximumHitDistance, hits);
            }
        }
    }

    /**
     * Drops hits beyond the distance limit. Otherwise it interpolates the atlas UV at the hit
     * point from the three vertices' packed UVs using the barycentric weights.
     */
    private static void addHit(
            BakedQuad quad,
            int i0,
            int i1,
            int i2,
            TriangleHit hit,
            double maximumHitDistance,
            List<QuadHit> hits
    ) {
        if (hit.t() > maximumHitDistance) {
            return;
        }

        // The weight of the first vertex is whatever the other two leave over. For example,
        // weights of 0.25 and 0.25 give w0 = 0.5.
        double w0 = 1.0 - hit.edge1Weight() - hit.edge2Weight();

        float atlasU = (float) (
                w0 * UVPair.unpackU(quad.packedUV(i0))
                        + hit.edge1Weight() * UVPair.unpackU(quad.packedUV(i1))
                        + hit.edge2Weight() * UVPair.unpackU(quad.packedUV(i2))
        );

        float atlasV = (float) (
                w0 * UVPair.unpackV(quad.packedUV(i0))
                        + hit.edge1Weight() * UVPair.unpackV(quad.packedUV(i1))
                        + hit.edge2Weight() * UVPair.unpackV(quad.packedUV(i2))
        );

        hits.add(new QuadHit(
                quad,
                hit.t(),
                atlasU,
                atlasV
        ));
    }

    // Ray/triangle intersection returning the distance and the barycentric weights of v1 and v2.
    private static TriangleHit intersectTriangle(
            Vec3 origin,
            Vec3 direction,
            Vector3fc v0,
            Vector3fc v1,
            Vector3fc v2
    ) {
        double edge1X = v1.x() - v0.x();
        double edge1Y = v1.y() - v0.y();
        double edge1Z = v1.z() - v0.z();
        double edge2X = v2.x() - v0.x();
        double edge2Y = v2.y() - v0.y();
        double edge2Z = v2.z() - v0.z();

        double pX = direction.y * edge2Z - direction.z * edge2Y;
        double pY = direction.z * edge2X - direction.x * edge2Z;
        double pZ = direction.x * edge2Y - direction.y * edge2X;

        // A determinant near zero means the ray runs parallel to the triangle's plane, so there is
        // no single hit.
        double determinant = edge1X * pX + edge1Y * pY + edge1Z * pZ;
        if (Math.abs(determinant) < TRIANGLE_EPSILON) {
            return null;
        }

        double inverseDeterminant = 1.0 / determinant;
        double tX = origin.x - v0.x();
        double tY = origin.y - v0.y();
        double tZ = origin.z - v0.z();

        double edge1Weight = inverseDeterminant *
                (tX * pX + tY * pY + tZ * pZ);

        // The weights may go slightly outside 0..1 by the epsilon, so a ray through an edge shared
        // by two triangles still counts as a hit.
        if (edge1Weight < -TRIANGLE_EPSILON || edge1Weight > 1.0 + TRIANGLE_EPSILON) {
            return null;
        }

        double qX = tY * edge1Z - tZ * edge1Y;
        double qY = tZ * edge1X - tX * edge1Z;
        double qZ = tX * edge1Y - tY * edge1X;

        double edge2Weight = inverseDeterminant *
                (direction.x * qX + direction.y * qY + direction.z * qZ);

        if (edge2Weight < -TRIANGLE_EPSILON || edge1Weight + edge2Weight > 1.0 + TRIANGLE_EPSILON) {
            return null;
        }

        double t = inverseDeterminant *
                (edge2X * qX + edge2Y * qY + edge2Z * qZ);

        // Hits behind the ray start are rejected. Because the direction is unit length, t is a
        // distance in blocks.
        return t < -TRIANGLE_EPSILON ? null : new TriangleHit(t, edge1Weight, edge2Weight);
    }

    /**
     * Reads one pixel from the sprite's source image obtained through the accessor. That image may
     * hold several animation frames in a grid of frame-sized cells. It uses the first unique
     * frame, or frame 0 when there are none, clamped to the frames the image can hold. Any runtime
     * or linkage failure yields null.
     */
    private static Integer sampleSpriteSource(
            TextureAtlasSprite sprite,
            float relativeU,
            float relativeV
    ) {
        SpriteContents contents = sprite.contents();
        try {
            NativeImage image = ((SpriteContentsAccessor) contents).camocraft$getOriginalImage();
            if (image == null || image.isClosed()) {
                return null;
            }

            int frameWidth = contents.width();
            int frameHeight = contents.height();
            if (frameWidth <= 0
                    || frameHeight <= 0
                    || image.getWidth() < frameWidth
                    || image.getHeight() < frameHeight) {
                return null;
            }

            int framesPerRow = Math.max(1, image.getWidth() / frameWidth);
            int framesPerColumn = Math.max(1, image.getHeight() / frameHeight);
            int totalFrames = framesPerRow * framesPerColumn;
            int frame = contents.getUniqueFrames().isEmpty()
                    ? 0
                    : contents.getUniqueFrames().getInt(0);
            frame = Mth.clamp(frame, 0, totalFrames - 1);

            // For example, frames 16 wide in a 32-wide image give 2 frames per row, so frame 3
            // starts at column 1, row 1, which is pixel (16, 16) plus the offset within the frame.
            int x = (frame % framesPerRow) * frameWidth
                    + Mth.clamp((int) (relativeU * frameWidth), 0, frameWidth - 1);
            int y = (frame / framesPerRow) * frameHeight
                    + Mth.clamp((int) (relativeV * frameHeight), 0, frameHeight - 1);
            if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
                return null;
            }
            return image.getPixel(x, y);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Samples the particle sprite at the hit point, projected onto the hit face. Top and bottom
     * faces use x and z. Side faces use their horizontal axis and 1 - y, so v runs downward. The
     * tint for index 0 is applied when a source exists.
     */
    private static int sampleParticleColor(
            Minecraft minecraft,
            BlockStateModel model,
            BlockState state,
            BlockPos pos,
            BlockHitResult hit
    ) {
        TextureAtlasSprite sprite = model.particleMaterial().sprite();
        Vec3 local = hit.getLocation()
                .subtract(Vec3.atLowerCornerOf(pos))
                .subtract(state.getOffset(pos));

        float x;
        float y;
        switch (hit.getDirection()) {
            case UP, DOWN -> {
                x = (float) local.x;
                y = (float) local.z;
            }
            case NORTH, SOUTH -> {
                x = (float) local.x;
                y = 1.0F - (float) local.y;
            }
            case WEST, EAST -> {
                x = (float) local.z;
                y = 1.0F - (float) local.y;
            }
            default -> {
                return Integer.MIN_VALUE;
            }
        }

        Integer sampled = sampleSpriteSource(
                sprite,
                Mth.clamp(x, 0.0F, 0.999999F),
                Mth.clamp(y, 0.0F, 0.999999F)
        );
        if (sampled == null) {
            return Integer.MIN_VALUE;
        }
        BlockTintSource tint = minecraft.getBlockColors().getTintSource(state, 0);
        return tint == null
                ? sampled
                : multiplyRgb(sampled, tint.colorInWorld(state, minecraft.level, pos));
    }

    /**
     * Uses the state's map colour with alpha forced to 255. It is the last fallback, when no model
     * colour could be read.
     */
    private static int fallbackBlockColor(Minecraft minecraft, BlockState state, BlockPos pos) {
        return 0xff000000 | (state.getMapColor(minecraft.level, pos).col & 0x00ffffff);
    }

    /**
     * Moves the ray start just past the nearest face where the ray leaves the block cell. The
     * 0.0001 nudge puts the next clip inside the following cell. It returns null if no axis gives
     * a finite exit.
     */
    private static Vec3 advancePastBlockCell(Vec3 start, Vec3 direction, BlockPos pos) {
        double exit = Double.POSITIVE_INFINITY;
        exit = Math.min(exit, axisExit(start.x, direction.x, pos.getX()));
        exit = Math.min(exit, axisExit(start.y, direction.y, pos.getY()));
        exit = Math.min(exit, axisExit(start.z, direction.z, pos.getZ()));
        if (!Double.isFinite(exit)) {
            return null;
        }
        return start.add(direction.scale(Math.max(0.0, exit) + 0.0001));
    }

    /**
     * Gives the ray distance to the cell boundary the ray is heading toward on one axis: cellMin +
     * 1 when moving up, cellMin when moving down. For example, coordinate 4.25, delta 0.5 and
     * cellMin 4 give (5 - 4.25) / 0.5 = 1.5. A boundary already passed gives infinity.
     */
    private static double axisExit(double coordinate, double delta, int cellMin) {
        if (delta > TRIANGLE_EPSILON) {
            double t = (cellMin + 1.0 - coordinate) / delta;
            return t >= -TRIANGLE_EPSILON ? Math.max(0.0, t) : Double.POSITIVE_INFINITY;
        }
        if (delta < -TRIANGLE_EPSILON) {
            double t = (cellMin - coordinate) / delta;
            return t >= -TRIANGLE_EPSILON ? Math.max(0.0, t) : Double.POSITIVE_INFINITY;
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Multiplies each RGB channel and divides by 255 with rounding, keeping the colour's own
     * alpha. For example, 200 times 128 gives (25600 + 127) / 255 = 100.
     */
    private static int multiplyRgb(int color, int tint) {
        int red = ((((color >>> 16) & 0xff) * ((tint >>> 16) & 0xff)) + 127) / 255;
        int green = ((((color >>> 8) & 0xff) * ((tint >>> 8) & 0xff)) + 127) / 255;
        int blue = (((color & 0xff) * (tint & 0xff)) + 127) / 255;
        return (color & 0xff000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws source over destination using straight, non-premultiplied alpha. A fully opaque source
     * replaces the destination, and a fully transparent one leaves it unchanged.
     */
    private static int sourceOver(int destination, int source) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 255) {
            return source;
        }
        if (sourceAlpha == 0) {
            return destination;
        }

        int destinationAlpha = destination >>> 24;
        int inverseSourceAlpha = 255 - sourceAlpha;
        // For example, source alpha 128 over destination alpha 255 gives 128 + (255 * 127 + 127) /
        // 255 = 255.
        int outputAlpha = sourceAlpha + ((destinationAlpha * inverseSourceAlpha + 127) / 255);
        if (outputAlpha == 0) {
            return 0;
        }

        int red = (((source >>> 16) & 0xff) * sourceAlpha
                + ((destination >>> 16) & 0xff) * destinationAlpha * inverseSourceAlpha / 255);
        int green = (((source >>> 8) & 0xff) * sourceAlpha
                + ((destination >>> 8) & 0xff) * destinationAlpha * inverseSourceAlpha / 255);
        int blue = ((source & 0xff) * sourceAlpha
                + (destination & 0xff) * destinationAlpha * inverseSourceAlpha / 255);

        // Dividing the alpha-weighted sums by the output alpha turns them back into straight
        // colour channels. Adding half the divisor first rounds to the nearest value.
        red = Mth.clamp((red + outputAlpha / 2) / outputAlpha, 0, 255);
        green = Mth.clamp((green + outputAlpha / 2) / outputAlpha, 0, 255);
        blue = Mth.clamp((blue + outputAlpha / 2) / outputAlpha, 0, 255);
        return (outputAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * t is the distance along the ray. The two weights belong to the second and third vertices
     * passed to intersectTriangle.
     */
    private record TriangleHit(double t, double edge1Weight, double edge2Weight) {}

    /**
     * atlasU and atlasV are the interpolated atlas-space texture coordinates at the hit point.
     */
    private record QuadHit(BakedQuad quad, double t, float atlasU, float atlasV) {}

    /**
     * sampled is false when no model colour could be read. The caller then falls back to the map
     * colour.
     */
    private record MaterialSample(int argb, boolean sampled) {}
}
