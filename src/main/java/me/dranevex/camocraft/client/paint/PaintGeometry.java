package me.dranevex.camocraft.client.paint;

import java.util.ArrayList;
import java.util.List;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.pose.MechaPose;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.entity.BlockAvatarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Shared geometry for the paint tool: the six vanilla body parts with their model-space ray
 * intersection, cube-face UV mapping (a face texture is its unwrapped net), and brush-radius texel
 * gathering. Block mode uses one synthetic {@code block} part.
 */
public final class PaintGeometry {

    /**
     * The ordinals of these faces are passed through slab as doubles and decoded with values(), so
     * slab and raycastParts must read them from this same enum.
     */
    public enum Face { DOWN, UP, WEST, NORTH, EAST, SOUTH }

    /** One body part. Cube {@code (x1,y1,z1)} - {@code (x1+w,y1+h,z1+d)} in model-pixel space, pivoted at
     *  {@code (pivotX,pivotY,pivotZ)} (Y-down, pixels), unwrapped from texture origin {@code (u,v)}. */
    public static final class Part {
        public final String name;
        // Default pivot; a bound pose may supply its own pivot in partMatrix.
        final float pivotX, pivotY, pivotZ;
        final float x1, y1, z1;
        final int w, h, d, u, v;

        Part(String name, float pivotX, float pivotY, float pivotZ,
             float x1, float y1, float z1, int w, int h, int d, int u, int v) {
            this.name = name;
            this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
            this.x1 = x1;   this.y1 = y1;   this.z1 = z1;   this.w = w;  this.h = h; this.d = d; this.u = u; this.v = v;
        }

        float x2() { return x1 + w; }
        float y2() { return y1 + h; }
        float z2() { return z1 + d; }
    }

    /** Vanilla classic-player model parts (no overlay layers). */
    public static final List<Part> PARTS = List.of(
            new Part("head",     0,  0,  0,   -4, -8, -4,  8, 8,  8,   0,  0),
            new Part("body",     0,  0,  0,   -4,  0, -2,  8, 12, 4,   16, 16),
            new Part("right_arm", -5, 2,  0,  -3, -2, -2,  4, 12, 4,   40, 16),
            new Part("left_arm",  5, 2,  0,   -1, -2, -2,  4, 12, 4,   32, 48),
            new Part("right_leg", -1.9f, 12, 0, -2,  0, -2,  4, 12, 4,   0,  16),
            new Part("left_leg",  1.9f, 12, 0,  -2,  0, -2,  4, 12, 4,   16, 48));

    /**
     * A 16-pixel cube spanning y -16..0, which the flipped Y of partMatrix places from the origin
     * up to one block. partMatrix and isHidden test it by identity, so no other instance stands in
     * for it.
     */
    public static final Part BLOCK_PART = new Part("block", 0, 0, 0, -8, -16, -8, 16, 16, 16, 0, 0);
    private static final List<Part> BLOCK_PARTS = List.of(BLOCK_PART);

    /** A ray hit on (player, part): local hit point plus the texel reached. */
    public record Hit(Part part, Face face, float px, float py, float pz, int texU, int texV, double distance, Vec3 worldPoint) {}

    /**
     * Current per-part euler rotation (radians, applied ZYX) for the paint-mode raycaster and UV projector.
     * Uses the player's bound pose if any, otherwise the live head yaw/pitch.
     */
    public static float[] rotationOf(AbstractClientPlayer player, Part part) {
        // Only the local player's preview while paint mode is on. A bound pose below still takes
        // precedence over it.
        boolean staticPaintPreview = PaintMode.active && Minecraft.getInstance().player == player;
        // Posed characters use the pose's rotation for the part; parts the pose lacks stay unrotated.
        MechaPose pose = PoseManager.getPose(player.getUUID());
        if (pose != null) {
            float[] r = pose.get(part.name);
            if (r != null) return r;
            return new float[] {0f, 0f, 0f};
        }
        // No pose: wrapped head-vs-body yaw + pitch on the head only. The local player's paint preview
        // stays unrotated.
        if (staticPaintPreview) return new float[] {0f, 0f, 0f};
        if (part.name.equals("head")) {
            // Wrapping keeps the difference within -180..180, so a head yaw of 350 against a body
            // yaw of 10 gives -20, not 340.
            float yaw = (float) Math.toRadians(Mth.wrapDegrees(player.yHeadRot - player.yBodyRot));
            float pitch = (float) Math.toRadians(player.getXRot());
            // The order is {x, y, z} = {pitch, yaw, roll}, which partMatrix passes to rotateZYX in
            // reverse.
            return new float[] {pitch, yaw, 0f};
        }
        return new float[] {0f, 0f, 0f};
    }

    /**
     * Per-part matrix from model pixels to entity-relative block coordinates: body yaw, flip, scale,
     * vertical offset, translate to pivot, part rotation, then 1/16 pixel scale.
     */
    public static Matrix4f partMatrix(AbstractClientPlayer player, Part part) {
        // Smoothed body yaw, overridden by a fixed model rotation outside block mode.
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float bodyYawDegrees = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        // In block mode the fixed rotation is applied later, inside blockYawDegrees, instead of
        // overriding here.
        Float fixedModelRotation = ClientGameState.isBlockMode() ? null : ModelRotationManager.getDegrees(player.getUUID());
        if (fixedModelRotation != null) bodyYawDegrees = fixedModelRotation;

        if (part == BLOCK_PART) {
            float bodyYaw = (float) Math.toRadians(blockYawDegrees(player, partialTick, bodyYawDegrees));
            // Unlike the humanoid path there is no 0.9375 scale and no vertical offset, so x spans
            // ±0.5 and y spans 0..1 block.
            return new Matrix4f()
                    .rotateY(Mth.PI - bodyYaw).scale(-1f, -1f, 1f)
                    .scale(0.0625f, 0.0625f, 0.0625f);
        }

        float bodyYaw = (float) Math.toRadians(bodyYawDegrees);
        float[] rot = rotationOf(player, part);
        float pivotX = part.pivotX, pivotY = part.pivotY, pivotZ = part.pivotZ;
        MechaPose pose = PoseManager.getPose(player.getUUID());
        if (pose != null && pose.pivot(part.name) != null) {
            float[] pivot = pose.pivot(part.name);
            pivotX = pivot[0]; pivotY = pivot[1]; pivotZ = pivot[2];
        }

        Matrix4f m = new Matrix4f();
        m.rotateY(Mth.PI - bodyYaw);             // body yaw
        m.scale(-1f, -1f, 1f);                    // flip X + Y for entity-relative
        // 15/16.
        m.scale(0.9375f, 0.9375f, 0.9375f);
        // This runs in the flipped space, so it lifts the model. A foot at model y 24 gives (1.5 -
        // 1.501) * 0.9375 * -1, about 0.0009 blocks above the origin.
        m.translate(0f, -1.501f, 0f);
        // The 1/16 scale is applied last, so the pivot is converted to blocks by hand here.
        m.translate(pivotX / 16f, pivotY / 16f, pivotZ / 16f);
        if (rot[2] != 0f || rot[1] != 0f || rot[0] != 0f) {
            // The part rotates about its pivot, in pixel space, before the pixel-to-block scale.
            m.rotateZYX(rot[2], rot[1], rot[0]);  // x=pitch, y=yaw, z=roll
        }
        m.scale(0.0625f, 0.0625f, 0.0625f);      // model-pixels → blocks
        return m;
    }

    /**
     * Raycast against the active parts. The ray is in entity-relative coordinates. Per part: inverse
     * partMatrix → slab test → nearest hit. {@code maxDist} is the reach limit.
     */
    public static Hit raycast(AbstractClientPlayer player, Vec3 originRel, Vec3 dir, double maxDist) {
        return raycastParts(player, originRel, dir, maxDist, activeParts(), true);
    }

    /** Raycast against the six humanoid parts, in every mode. Hidden parts are skipped only for the local
     *  player in paint mode. */
    public static Hit raycastHumanoid(AbstractClientPlayer player, Vec3 originRel, Vec3 dir, double maxDist) {
        boolean honorPaintVisibility = PaintMode.active && Minecraft.getInstance().player == player;
        return raycastParts(player, originRel, dir, maxDist, PARTS, honorPaintVisibility);
    }

    private static Hit raycastParts(AbstractClientPlayer player, Vec3 originRel, Vec3 dir, double maxDist,
            List<Part> parts, boolean honorPaintVisibility) {
        Hit best = null;
        for (Part part : parts) {
            if (honorPaintVisibility && isHidden(part)) continue;
            Matrix4f m = partMatrix(player, part);
            // Mapping the ray into pixel space keeps t as the original ray's parameter. It equals
            // block distance, and is comparable to maxDist, only when dir is unit length.
            Matrix4f inv = new Matrix4f(m).invert();
            Vector4f o = inv.transform(new Vector4f((float) originRel.x, (float) originRel.y, (float) originRel.z, 1f));
            // w = 0 so the translation parts of the matrix leave the direction unchanged.
            Vector4f dv = inv.transform(new Vector4f((float) dir.x, (float) dir.y, (float) dir.z, 0f));
            double[] res = slab(o.x, o.y, o.z, dv.x, dv.y, dv.z,
                    part.x1, part.y1, part.z1, part.x2(), part.y2(), part.z2());
            if (res == null) continue;
            double t = res[0];
            // Hits behind the origin or beyond reach are skipped.
            if (t < 0 || t > maxDist) continue;
            // Keeps the nearest hit across parts. On a tie the earlier part in the list wins.
            if (best != null && t >= best.distance()) continue;
            Face face = Face.values()[(int) res[1]];
            float hx = (float) (o.x + dv.x * t), hy = (float) (o.y + dv.y * t), hz = (float) (o.z + dv.z * t);
            int[] uv = uvOf(part, face, hx, hy, hz);
            if (uv == null) continue;
            Vector4f world = m.transform(new Vector4f(hx, hy, hz, 1f));
            best = new Hit(part, face, hx, hy, hz, uv[0], uv[1], t, new Vec3(world.x, world.y, world.z));
        }
        return best;
    }

    private static double[] slab(double ox, double oy, double oz, double dx, double dy, double dz,
                                 double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // These stand in for -infinity and +infinity.
        double tMin = -1e30, tMax = 1e30;
        int faceMin = -1;
        double[][] axes = {{ox, dx, minX, maxX, Face.WEST.ordinal(), Face.EAST.ordinal()},
                {oy, dy, minY, maxY, Face.UP.ordinal(), Face.DOWN.ordinal()},
                {oz, dz, minZ, maxZ, Face.NORTH.ordinal(), Face.SOUTH.ordinal()}};
        for (double[] axis : axes) {
            double o = axis[0], d = axis[1], mn = axis[2], mx = axis[3];
            int fNear = (int) axis[4], fFar = (int) axis[5];
            // For a ray parallel to this slab, an origin outside it means a miss and no t bound
            // applies.
            if (Math.abs(d) < 1e-9) {
                if (o < mn || o > mx) return null;
                continue;
            }
            double t1 = (mn - o) / d, t2 = (mx - o) / d;
            int f1 = fNear, f2 = fFar;
            // Swaps the face labels along with t, so faceMin always names the plane actually
            // entered.
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; int ftmp = f1; f1 = f2; f2 = ftmp; }
            if (t1 > tMin) { tMin = t1; faceMin = f1; }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        // faceMin stays -1 only if every axis was parallel. tMin < 0 means the origin is inside
        // the box, which counts as no hit.
        if (faceMin < 0 || tMin < 0) return null;
        Face f = Face.values()[faceMin];
        // Swap the Y-axis labels: UP becomes DOWN and DOWN becomes UP.
        if (f == Face.UP) f = Face.DOWN;
        else if (f == Face.DOWN) f = Face.UP;
        return new double[] {tMin, f.ordinal()};
    }

    /** Returns the texel reached by the hit, clamped to the face's texel range. */
    public static int[] uvOf(Part p, Face face, float x, float y, float z) {
        // Net layout for head (u=v=0, w=h=d=8): WEST u 0..8, NORTH 8..16, EAST 16..24, SOUTH
        // 24..32 at v 8..16, and DOWN u 8..16, UP 16..24 at v 0..8.
        float fu, fv;
        switch (face) {
            case DOWN  -> { fu = p.u + p.d + (x - p.x1);          fv = p.v + (p.z2() - z); }
            case UP    -> { fu = p.u + p.d + p.w + (x - p.x1); fv = p.v + (p.z2() - z); }
            case WEST  -> { fu = p.u + (p.z2() - z);                fv = p.v + p.d + (y - p.y1); }
            case NORTH -> { fu = p.u + p.d + (x - p.x1);          fv = p.v + p.d + (y - p.y1); }
            case EAST  -> { fu = p.u + p.d + p.w + (z - p.z1);  fv = p.v + p.d + (y - p.y1); }
            case SOUTH -> { fu = p.u + p.d + p.w + p.d + (p.x2() - x); fv = p.v + p.d + (y - p.y1); }
            default    -> { return null; }
        }
        // A hit exactly on the far edge would land one past the face. For example, head NORTH at x
        // = 4 gives fu = 16, which is clamped to 15.
        int ui = Mth.clamp((int) fu, uMin(p, face), uMax(p, face) - 1);
        int vi = Mth.clamp((int) fv, vMin(p, face), vMax(p, face) - 1);
        return new int[] {ui, vi};
    }

    public static int uMin(Part p, Face f) {
        return switch (f) {
            case DOWN -> p.u + p.d;
            case UP -> p.u + p.d + p.w;
            case WEST -> p.u;
            case NORTH -> p.u + p.d;
            case EAST -> p.u + p.d + p.w;
            case SOUTH -> p.u + p.d + p.w + p.d;
        };
    }

    public static int uMax(Part p, Face f) {
        // Side faces WEST and EAST span the depth and the others span the width. uMax is
        // exclusive.
        return uMin(p, f) + ((f == Face.WEST || f == Face.EAST) ? p.d : p.w);
    }

    public static int vMin(Part p, Face f) {
        return (f == Face.DOWN || f == Face.UP) ? p.v : p.v + p.d;
    }

    public static int vMax(Part p, Face f) {
        // Exclusive. DOWN and UP run over the depth, and side faces run over the height.
        return vMin(p, f) + ((f == Face.DOWN || f == Face.UP) ? p.d : p.h);
    }

    /** Model-pixel point at the centre of an absolute texel on this part's face. */
    public static Vector3f pointOfTexel(Part p, Face face, int texU, int texV) {
        // The +0.5 picks the texel centre. Each case inverts the matching uvOf formula.
        float lu = texU + 0.5f - uMin(p, face), lv = texV + 0.5f - vMin(p, face);
        return switch (face) {
            case DOWN  -> new Vector3f(p.x1 + lu, p.y1, p.z2() - lv);
            case UP    -> new Vector3f(p.x1 + lu, p.y2(), p.z2() - lv);
            case WEST  -> new Vector3f(p.x1, p.y1 + lv, p.z2() - lu);
            case NORTH -> new Vector3f(p.x1 + lu, p.y1 + lv, p.z1);
            case EAST  -> new Vector3f(p.x2(), p.y1 + lv, p.z1 + lu);
            case SOUTH -> new Vector3f(p.x2() - lu, p.y1 + lv, p.z2());
        };
    }

    /**
     * Texels of the visible active parts whose world point, transformed through {@link #partMatrix},
     * lies within {@code worldRadius} of {@code pointRel}.
     */
    public static List<int[]> texelsNear(AbstractClientPlayer player, Vec3 pointRel, double worldRadius) {
        List<int[]> out = new ArrayList<>();
        Vector3f target = new Vector3f((float) pointRel.x, (float) pointRel.y, (float) pointRel.z);
        for (Part part : activeParts()) {
            // Has no occlusion test, so texels on every face within the radius are returned,
            // including faces turned away.
            if (isHidden(part)) continue;
            Matrix4f m = partMatrix(player, part);
            for (Face face : Face.values()) {
                int u0 = uMin(part, face), u1 = uMax(part, face);
                int v0 = vMin(part, face), v1 = vMax(part, face);
                for (int tv = v0; tv < v1; tv++) {
                    for (int tu = u0; tu < u1; tu++) {
                        Vector3f local = pointOfTexel(part, face, tu, tv);
                        Vector4f world = m.transform(new Vector4f(local.x, local.y, local.z, 1f));
                        float dx = world.x - target.x, dy = world.y - target.y, dz = world.z - target.z;
                        // Compares squared distances to avoid a square root. The block part alone
                        // checks 6 * 16 * 16 = 1536 texels per call.
                        if (dx * dx + dy * dy + dz * dz <= worldRadius * worldRadius) out.add(new int[]{tu, tv});
                    }
                }
            }
        }
        return out;
    }

    private static boolean isHidden(Part part) {
        if (part == BLOCK_PART) return false;
        int bit = switch (part.name) {
            case "head" -> PaintMode.HEAD;
            case "body" -> PaintMode.BODY;
            case "right_arm" -> PaintMode.RIGHT_ARM;
            case "left_arm" -> PaintMode.LEFT_ARM;
            case "right_leg" -> PaintMode.RIGHT_LEG;
            case "left_leg" -> PaintMode.LEFT_LEG;
            // Unknown names map to no bit and are never hidden.
            default -> 0;
        };
        // Hiding only counts while paint mode is active.
        return PaintMode.active && (PaintMode.hiddenParts & bit) != 0;
    }

    private static List<Part> activeParts() {
        return ClientGameState.isBlockMode() ? BLOCK_PARTS : PARTS;
    }

    private static float blockYawDegrees(AbstractClientPlayer player, float partialTick, float movingYaw) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return snapBlockYaw(movingYaw);
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // Only the first rendered avatar in state 1 owned by this player counts. A set model
            // rotation overrides that avatar's interpolated yaw.
            if (entity instanceof BlockAvatarEntity avatar
                    && avatar.getAvatarState() == BlockAvatarEntity.STATE_FROZEN
                    && player.getUUID().equals(avatar.getOwnerUuid())) {
                Float canonicalRotation = ModelRotationManager.getDegrees(player.getUUID());
                if (canonicalRotation != null) return canonicalRotation;
                return Mth.rotLerp(partialTick, avatar.yRotO, avatar.getYRot());
            }
        }
        return snapBlockYaw(movingYaw);
    }

    private static float snapBlockYaw(float yaw) {
        // Rounds to the nearest quarter turn. For example, 130 gives 90 and 135 gives 180, because
        // Math.round rounds a half upward, so -135 gives -90.
        return Math.round(yaw / 90f) * 90f;
    }
}
