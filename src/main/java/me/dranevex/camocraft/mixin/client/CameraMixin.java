/*
 * Moves the client camera after vanilla has placed it each frame, either into a paint orbit around
 * the local player or into the round camera, which follows the player, orbits a spectated hunter
 * or sits at a free position. Each orbit path uses the same order of steps: set the rotation,
 * place the camera at the pivot, ask getMaxZoom how far it may back off, then step back that far
 * along the facing vector.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.camera.RoundCamera;
import me.dranevex.camocraft.client.paint.PaintMode;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts camera update to render round-mode third-person or live paint orbit.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    protected abstract float getMaxZoom(float distance);

    @Shadow
    public abstract float getCameraEntityPartialTicks(DeltaTracker deltaTracker);

    /**
     * Replaces the camera transform after vanilla has positioned it, before the view rotation matrix is built.
     */
    @Inject(
            method = "update",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Camera;getViewRotationMatrix(Lorg/joml/Matrix4f;)Lorg/joml/Matrix4f;",
                    ordinal = 0
            )
    )
    private void camocraft$paintOrbit(DeltaTracker deltaTracker, CallbackInfo ci) {
        if (!PaintMode.active && !RoundCamera.usesCustomCamera()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        float partialTick = getCameraEntityPartialTicks(deltaTracker);
        // Paint mode takes precedence: when both modes are on, the round camera is never applied.
        if (!PaintMode.active) {
            applyRoundCamera(partialTick);
            return;
        }

        float yaw = PaintMode.orbitYaw;
        float pitch = PaintMode.orbitPitch;
        float dist = PaintMode.orbitDistance;

        // The orbit pivot sits 0.5 above the feet in block mode and 1.0 otherwise.
        Vec3 target = mc.player.getPosition(partialTick).add(0, ClientGameState.isBlockMode() ? 0.5 : 1.0, 0);

        float yawRad = (float) Math.toRadians(yaw);
        float pitchRad = (float) Math.toRadians(pitch);

        // Unit facing vector in Minecraft's convention: yaw 0 and pitch 0 give (0, 0, 1), so the
        // camera ends at target minus (0, 0, dist), behind the pivot; pitch 90 gives (0, -1, 0),
        // lifting it straight above.
        double fx = -Mth.sin(yawRad) * Mth.cos(pitchRad);
        double fy = -Mth.sin(pitchRad);
        double fz = Mth.cos(yawRad) * Mth.cos(pitchRad);

        // Re-apply rotation so the renderer matches the orbit direction.
        setRotation(yaw, pitch);
        // getMaxZoom measures from the camera's current position along its current facing, so the
        // pivot and rotation must be set first; it returns the requested distance shortened where
        // blocks are in the way.
        setPosition(target.x, target.y, target.z);
        float clippedDistance = this.getMaxZoom(dist);
        setPosition(
                target.x - fx * clippedDistance,
                target.y - fy * clippedDistance,
                target.z - fz * clippedDistance
        );
    }

    private void applyRoundCamera(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // followsPlayer makes the camera share the player's own look; otherwise the stored round
        // angles are used.
        float yaw = RoundCamera.followsPlayer() ? mc.player.getViewYRot(partialTick) : RoundCamera.yaw;
        float pitch = RoundCamera.followsPlayer() ? mc.player.getViewXRot(partialTick) : RoundCamera.pitch;
        setRotation(yaw, pitch);

        if (RoundCamera.freecam) {
            // With a hunter to spectate, the camera orbits behind that hunter's view at up to 3.25
            // blocks, pivoting 0.15 below its eyes, and the hunter's angles replace those set
            // above.
            AbstractClientPlayer hunter = RoundCamera.getSpectatedHunter(mc);
            if (hunter != null) {
                yaw = hunter.getViewYRot(partialTick);
                pitch = hunter.getViewXRot(partialTick);
                Vec3 target = hunter.getEyePosition(partialTick).subtract(0, 0.15, 0);
                float yawRad = (float) Math.toRadians(yaw);
                float pitchRad = (float) Math.toRadians(pitch);
                double fx = -Mth.sin(yawRad) * Mth.cos(pitchRad);
                double fy = -Mth.sin(pitchRad);
                double fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
                setRotation(yaw, pitch);
                setPosition(target.x, target.y, target.z);
                float distance = this.getMaxZoom(3.25f);
                setPosition(
                        target.x - fx * distance,
                        target.y - fy * distance,
                        target.z - fz * distance
                );
                return;
            }

            // With no hunter to watch, the camera sits at the free position with the angles set
            // above and no zoom clipping.
            Vec3 pos = RoundCamera.interpolatedFreePosition(partialTick);
            setPosition(pos.x, pos.y, pos.z);
            return;
        }

        // The follow orbit pivots 1.15 above the feet at the interpolated round distance, clipped
        // the same way.
        Vec3 target = mc.player.getPosition(partialTick).add(0, 1.15, 0);

        float yawRad = (float) Math.toRadians(yaw);
        float pitchRad = (float) Math.toRadians(pitch);

        double fx = -Mth.sin(yawRad) * Mth.cos(pitchRad);
        double fy = -Mth.sin(pitchRad);
        double fz = Mth.cos(yawRad) * Mth.cos(pitchRad);

        setPosition(target.x, target.y, target.z);
        float distance = this.getMaxZoom(RoundCamera.interpolatedDistance(partialTick));
        setPosition(
                target.x - fx * distance,
                target.y - fy * distance,
                target.z - fz * distance
        );
    }
}
