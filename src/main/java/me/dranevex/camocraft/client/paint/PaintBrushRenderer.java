/*
 * Builds and draws a preview of which texels the paint brush will cover on a part of the player's
 * model. update and updateFaceSelection each collect a set of packed texel keys clipped to the
 * face's u/v bounds. updatePreview turns each texel into a fill quad, plus a thin edge quad
 * wherever a neighbouring texel is absent, using the part matrix offset by the player's position.
 * The result is published in the single volatile preview field, which render reads each frame and
 * draws only while PaintMode.active is set. clear, or a null target, removes it.
 */
package me.dranevex.camocraft.client.paint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Paint Brush preview as textured quads lying just above the
 * targeted texels, with edge outlines built from thin quads.
 */
public final class PaintBrushRenderer {
    /**
     * Every vertex samples this texture at the same UV (0.5, 0.5), so the vertex colour decides
     * what is seen; the translucent type lets the colour's alpha apply.
     */
    private static final RenderType DECAL_TYPE = RenderTypes.entityTranslucent(Identifier.withDefaultNamespace("textures/block/white_concrete.png"));
    /**
     * Passed to every vertex so the preview does not darken with the world's lighting.
     */
    private static final int FULL_BRIGHT_LIGHT = 0x00F000F0;
    /**
     * Distances are in the part's model units, where one texel is 1 wide, since fill quads use
     * half-extents of 0.5.
     */
    private static final float SURFACE_OFFSET = 0.035f;
    /**
     * Larger than SURFACE_OFFSET so outlines sit above the fills instead of fighting them for
     * depth.
     */
    private static final float OUTLINE_OFFSET = 0.050f;
    private static final float OUTLINE_WIDTH = 0.040f;
    /**
     * Four times OUTLINE_WIDTH, so the orientation edge stands out from the ordinary outline.
     */
    private static final float ORIENTATION_WIDTH = 0.160f;
    /**
     * Replaced as a whole and never changed in place; render copies it to a local once, so a frame
     * never mixes two previews.
     */
    private static volatile Preview preview;

    private PaintBrushRenderer() {
    }

    /**
     * Tests a disk of radius brushSize - 1 in texel offsets. brushSize 1 or less gives radius 0,
     * which is only (0,0). brushSize 3 gives radius 2: (2,0) scores 4 and is inside, (1,1) scores
     * 2 and is inside, (2,1) scores 5 and is outside.
     */
    public static boolean containsOffset(int du, int dv, int brushSize) {
        int radius = Math.max(0, brushSize - 1);
        return du * du + dv * dv <= (radius * radius) + 0.1;
    }

    public static void update(AbstractClientPlayer player, PaintGeometry.Hit target,
            int brushSize, int rgb) {
        if (target == null) {
            preview = null;
            return;
        }
        // Bounds are half-open, so the valid u range is uMin to uMax - 1; the check below uses
        // them that way.
        int uMin = PaintGeometry.uMin(target.part(), target.face());
        int uMax = PaintGeometry.uMax(target.part(), target.face());
        int vMin = PaintGeometry.vMin(target.part(), target.face());
        int vMax = PaintGeometry.vMax(target.part(), target.face());
        int radius = Math.max(0, brushSize - 1);
        // Texels past the face bounds are dropped, so a brush near a face edge covers fewer
        // texels.
        Set<Long> texels = new HashSet<>();
        for (int dv = -radius; dv <= radius; dv++) {
            for (int du = -radius; du <= radius; du++) {
                int u = target.texU() + du;
                int v = target.texV() + dv;
                if (containsOffset(du, dv, brushSize)
                        && u >= uMin && u < uMax && v >= vMin && v < vMax) {
                    texels.add(key(u, v));
                }
            }
        }
        // Outline colour -1 is opaque white. Orientation edge -1 matches no side, so the
        // orientation list stays empty and its colour is never drawn.
        updatePreview(player, target, texels, rgb & 0x00FF_FFFF,
                -1, -1, -1);
    }

    /**
     * Preview a whole face selection. When the face has been copied, the edge
     * matching the quarter-turn orientation is drawn wider in its own colour.
     */
    public static void updateFaceSelection(AbstractClientPlayer player,
            PaintGeometry.Hit target, boolean copied, int quarterTurns) {
        if (target == null) {
            preview = null;
            return;
        }
        int uMin = PaintGeometry.uMin(target.part(), target.face());
        int uMax = PaintGeometry.uMax(target.part(), target.face());
        int vMin = PaintGeometry.vMin(target.part(), target.face());
        int vMax = PaintGeometry.vMax(target.part(), target.face());
        // Sized to the face's area, since every texel of the face is added.
        Set<Long> texels = new HashSet<>((uMax - uMin) * (vMax - vMin));
        for (int v = vMin; v < vMax; v++) {
            for (int u = uMin; u < uMax; u++) texels.add(key(u, v));
        }
        int fillRgb = copied ? 0x39D66D : 0x5CAEFF;
        // Already ARGB with full alpha, since render passes outline colours through unchanged.
        int outline = copied ? 0xFF54E982 : -1;
        // floorMod maps any turn count to 0–3, for example -1 to 3. Edge 0 is the vMin row, 1 the
        // uMax column, 2 the vMax row, and 3 the uMin column.
        updatePreview(player, target, texels, fillRgb, outline, 0xFFFF2828,
                copied ? Math.floorMod(quarterTurns, 4) : -1);
    }

    private static void updatePreview(AbstractClientPlayer player,
            PaintGeometry.Hit target, Set<Long> texels, int rgb, int outlineColor,
            int orientationColor, int orientationEdge) {
        int uMin = PaintGeometry.uMin(target.part(), target.face());
        int uMax = PaintGeometry.uMax(target.part(), target.face());
        int vMin = PaintGeometry.vMin(target.part(), target.face());
        int vMax = PaintGeometry.vMax(target.part(), target.face());
        Matrix4f matrix = PaintGeometry.partMatrix(player, target.part());
        Vector3f normal = normal(target.face());
        Vector3f axisU = uvAxisU(target.face());
        Vector3f axisV = uvAxisV(target.face());
        // The interpolated position keeps the preview attached to the player as drawn between
        // ticks.
        float partialTick = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(true);
        Vec3 playerPos = player.getPosition(partialTick);
        List<Quad> fills = new ArrayList<>(texels.size());
        List<Quad> outlines = new ArrayList<>();
        List<Quad> orientation = new ArrayList<>();
        // Reverses key: the high half gives u, the low half gives v.
        for (long encoded : texels) {
            int u = (int) (encoded >> 32), v = (int) encoded;
            Vector3f center = PaintGeometry.pointOfTexel(target.part(), target.face(), u, v);
            fills.add(makeQuad(new Vector3f(center).fma(SURFACE_OFFSET, normal),
                    axisU, axisV, 0.5f, 0.5f, matrix, playerPos));

            // An edge is drawn only where the neighbour is not selected, so outlines trace the
            // selection's border and interior texels get none.
            if (!texels.contains(key(u - 1, v))) {
                // Only texels on the chosen boundary column or row get the wide strip, so the
                // whole side of the face is marked.
                boolean oriented = orientationEdge == 3 && u == uMin;
                // For edges across u, axisU is the perpendicular axis and axisV runs along the
                // edge; the v-edges below swap them.
                addSelectionEdge(outlines, orientation, edgeQuad(center, normal, axisU, axisV,
                        -1, true, oriented ? ORIENTATION_WIDTH : OUTLINE_WIDTH, matrix, playerPos), oriented);
            }
            if (!texels.contains(key(u + 1, v))) {
                boolean oriented = orientationEdge == 1 && u == uMax - 1;
                addSelectionEdge(outlines, orientation, edgeQuad(center, normal, axisU, axisV,
                        1, true, oriented ? ORIENTATION_WIDTH : OUTLINE_WIDTH, matrix, playerPos), oriented);
            }
            if (!texels.contains(key(u, v - 1))) {
                boolean oriented = orientationEdge == 0 && v == vMin;
                addSelectionEdge(outlines, orientation, edgeQuad(center, normal, axisV, axisU,
                        -1, false, oriented ? ORIENTATION_WIDTH : OUTLINE_WIDTH, matrix, playerPos), oriented);
            }
            if (!texels.contains(key(u, v + 1))) {
                boolean oriented = orientationEdge == 2 && v == vMax - 1;
                addSelectionEdge(outlines, orientation, edgeQuad(center, normal, axisV, axisU,
                        1, false, oriented ? ORIENTATION_WIDTH : OUTLINE_WIDTH, matrix, playerPos), oriented);
            }
        }
        // Immutable copies, so the published Preview cannot change after render reads it.
        preview = new Preview(List.copyOf(fills), List.copyOf(outlines),
                List.copyOf(orientation), rgb & 0x00FF_FFFF, outlineColor,
                orientationColor);
    }

    private static void addSelectionEdge(List<Quad> outlines, List<Quad> orientation,
            Quad edge, boolean isOrientation) {
        (isOrientation ? orientation : outlines).add(edge);
    }

    public static void clear() {
        preview = null;
    }

    public static void render(LevelRenderContext context) {
        Preview current = preview;
        // The preview is kept while paint mode is off; it just isn't drawn.
        if (!PaintMode.active || current == null) return;
        // Quads hold world positions, so subtracting the camera position gives the camera-relative
        // coordinates the buffer expects.
        Vec3 camera = context.levelState().cameraRenderState.pos;
        VertexConsumer vertices = context.bufferSource().getBuffer(DECAL_TYPE);
        // Fill colours are plain RGB, so full alpha is forced here; the outline and orientation
        // colours already carry their own.
        int fillColor = 0xFF000000 | current.rgb;
        for (Quad quad : current.fills) addQuad(vertices, quad, camera, fillColor);
        for (Quad quad : current.outlines) {
            addQuad(vertices, quad, camera, current.outlineColor);
        }
        for (Quad quad : current.orientation) {
            addQuad(vertices, quad, camera, current.orientationColor);
        }
    }

    /**
     * Build a thin quad along one edge of a texel, lifted slightly above the
     * surface so it draws over the fill.
     */
    private static Quad edgeQuad(Vector3f texelCenter, Vector3f normal,
            Vector3f perpendicularAxis, Vector3f edgeAxis, int side,
            boolean perpendicularIsU, float lineWidth, Matrix4f matrix, Vec3 playerPos) {
        // Shifts the strip centre toward the texel's edge by half a texel minus half the line
        // width, so its outer side lies on the edge. Width 0.04 gives a shift of 0.48 and a strip
        // from 0.46 to 0.50; width 0.16 gives 0.42, spanning 0.34 to 0.50.
        Vector3f center = new Vector3f(texelCenter)
                .fma(side * (0.5f - (lineWidth * 0.5f)), perpendicularAxis)
                .fma(OUTLINE_OFFSET, normal);
        Vector3f u = perpendicularIsU ? perpendicularAxis : edgeAxis;
        Vector3f v = perpendicularIsU ? edgeAxis : perpendicularAxis;
        // The strip is thin across the edge and a full texel long along it.
        float halfU = perpendicularIsU ? lineWidth * 0.5f : 0.5f;
        float halfV = perpendicularIsU ? 0.5f : lineWidth * 0.5f;
        return makeQuad(center, u, v, halfU, halfV, matrix, playerPos);
    }

    private static Quad makeQuad(Vector3f center, Vector3f axisU, Vector3f axisV,
            float halfU, float halfV, Matrix4f matrix, Vec3 playerPos) {
        // Corners go (-,-), (+,-), (+,+), (-,+) in u/v, tracing the rectangle in order so the four
        // vertices form one quad.
        Vector3f a = new Vector3f(center).fma(-halfU, axisU).fma(-halfV, axisV);
        Vector3f b = new Vector3f(center).fma(halfU, axisU).fma(-halfV, axisV);
        Vector3f c = new Vector3f(center).fma(halfU, axisU).fma(halfV, axisV);
        Vector3f d = new Vector3f(center).fma(-halfU, axisU).fma(halfV, axisV);
        return new Quad(transform(matrix, a, playerPos), transform(matrix, b, playerPos),
                transform(matrix, c, playerPos), transform(matrix, d, playerPos));
    }

    private static void addQuad(VertexConsumer vertices, Quad quad, Vec3 camera, int color) {
        // Taken from the transformed corners, so the normal follows the part's rotation. For UP,
        // u=(1,0,0) and v=(0,0,-1), so u×v gives (0,1,0).
        Vec3 normal = quad.b.subtract(quad.a).cross(quad.d.subtract(quad.a)).normalize();
        add(vertices, quad.a.subtract(camera), normal, color);
        add(vertices, quad.b.subtract(camera), normal, color);
        add(vertices, quad.c.subtract(camera), normal, color);
        add(vertices, quad.d.subtract(camera), normal, color);
    }

    /**
     * Each vertex gets the same UV, no overlay and full-bright light; only position, colour and
     * normal vary.
     */
    private static void add(VertexConsumer vertices, Vec3 point, Vec3 normal, int color) {
        vertices.addVertex((float) point.x, (float) point.y, (float) point.z)
                .setColor(color)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT_LIGHT)
                .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static Vec3 transform(Matrix4f matrix, Vector3f local, Vec3 playerPos) {
        // JOML's transformPosition writes into its argument, so a copy keeps the caller's vector
        // unchanged.
        Vector3f result = matrix.transformPosition(new Vector3f(local));
        return playerPos.add(result.x, result.y, result.z);
    }

    private static long key(int u, int v) {
        // Packs u into the high 32 bits and v into the low 32 bits. The mask stops a negative v
        // from sign-extending over u; without it, v = -1 would set every high bit.
        // updatePreview reverses this: the arithmetic shift restores a signed u, and the int cast restores v.
        return (((long) u) << 32) | (v & 0xffff_ffffL);
    }

    /**
     * Unit outward normals in model space; the fill and outline offsets are applied along these.
     */
    private static Vector3f normal(PaintGeometry.Face face) {
        return switch (face) {
            case DOWN -> new Vector3f(0, -1, 0);
            case UP -> new Vector3f(0, 1, 0);
            case WEST -> new Vector3f(-1, 0, 0);
            case EAST -> new Vector3f(1, 0, 0);
            case NORTH -> new Vector3f(0, 0, -1);
            case SOUTH -> new Vector3f(0, 0, 1);
        };
    }

    /** Return the model-space direction that tile-space +u follows on a face. */
    private static Vector3f uvAxisU(PaintGeometry.Face face) {
        return switch (face) {
            case DOWN, UP, NORTH -> new Vector3f(1, 0, 0);
            case EAST -> new Vector3f(0, 0, 1);
            case SOUTH -> new Vector3f(-1, 0, 0);
            case WEST -> new Vector3f(0, 0, -1);
        };
    }

    /** Return the model-space direction that tile-space +v follows on a face. */
    private static Vector3f uvAxisV(PaintGeometry.Face face) {
        return switch (face) {
            case DOWN, UP -> new Vector3f(0, 0, -1);
            default -> new Vector3f(0, 1, 0);
        };
    }

    /**
     * Corners in the winding order produced by makeQuad, in world positions.
     */
    private record Quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
    }

    /**
     * rgb is plain RGB without alpha; outlineColor and orientationColor are full ARGB.
     */
    private record Preview(List<Quad> fills, List<Quad> outlines,
            List<Quad> orientation, int rgb, int outlineColor, int orientationColor) {
    }
}
