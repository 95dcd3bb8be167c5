// Stand-in for Minecraft's Camera: placed at the player's eyes, or behind them in third person.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final float THIRD_PERSON_DISTANCE = 4.0F;

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Follows the local player; CameraMixin replaces the result during a round or paint mode. */
    public void update(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        entity = minecraft.player;
        if (entity == null) return;
        float partialTick = getCameraEntityPartialTicks(deltaTracker);
        CameraType type = minecraft.options.getCameraType();
        float yaw = entity.getViewYRot(partialTick);
        float pitch = entity.getViewXRot(partialTick);
        if (type == CameraType.THIRD_PERSON_FRONT) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        setRotation(yaw, pitch);
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye.x, eye.y, eye.z);
        if (!type.isFirstPerson()) {
            float distance = getMaxZoom(THIRD_PERSON_DISTANCE);
            setPosition(eye.x - forwards.x() * distance, eye.y - forwards.y() * distance,
                    eye.z - forwards.z() * distance);
        }
        getViewRotationMatrix(new Matrix4f());
    }

    public float getCameraEntityPartialTicks(DeltaTracker deltaTracker) {
        return deltaTracker.getGameTimeDeltaPartialTick(true);
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Minecraft angles: yaw 0 looks toward +z, positive pitch looks down. */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        float yaw = (float) Math.toRadians(yRot);
        float pitch = (float) Math.toRadians(xRot);
        forwards.set(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
        left.set(Mth.cos(yaw), 0.0F, Mth.sin(yaw));
        forwards.cross(left, up);
    }

    /** How far the camera can move back from its position before a block is in the way. */
    protected float getMaxZoom(float distance) {
        if (entity == null) return distance;
        Vec3 end = position.subtract(forwards.x() * distance, forwards.y() * distance, forwards.z() * distance);
        // This stub casts a single ray back from the position and keeps 0.1 short of any hit,
        // unlike Minecraft, which casts eight rays from points offset by 0.1 around the position
        // and keeps the shortest distance.
        BlockHitResult hit = entity.level().clip(new ClipContext(position, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        if (hit.getType() == HitResult.Type.MISS) return distance;
        return (float) Math.max(0.0, position.distanceTo(hit.getLocation()) - 0.1);
    }

    public Matrix4f getViewRotationMatrix(Matrix4f dest) {
        return dest.setLookAlong(forwards, up);
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    /** Vertical field of view in degrees. */
    public float getFov() {
        return 70.0F;
    }
}
