/*
 * After PlayerModel's animation setup, this hides body parts according to a bitmask, can reset
 * them to their resting pose, and applies an optional per-part pose from the render state. It then
 * makes each overlay layer copy its base part's final transform and visibility. The order matters:
 * visibility comes first, then the reset, then the pose, and overlays copy last so they match the
 * final values.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.paint.PaintMode;
import me.dranevex.camocraft.client.pose.MechaPose;
import me.dranevex.camocraft.client.pose.PoseManager;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {

    /**
     * Injecting at TAIL lets vanilla animation run first, so every write here overrides it.
     */
    @Inject(
        method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
        at = @At("TAIL")
    )
    private void camocraft$applyPose(AvatarRenderState state, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically a PlayerModel.
        PlayerModel self = (PlayerModel) (Object) this;
        // Hidden-part bits: head, body, right arm, left arm, right leg, left leg.
        int hidden = state.getDataOrDefault(PaintMode.HIDDEN_PARTS_KEY, 0);
        self.head.visible = (hidden & PaintMode.HEAD) == 0;
        // Spectators keep only the head: the other five parts are hidden whatever the bits say.
        boolean fullBody = !state.isSpectator;
        self.body.visible = fullBody && (hidden & PaintMode.BODY) == 0;
        self.rightArm.visible = fullBody && (hidden & PaintMode.RIGHT_ARM) == 0;
        self.leftArm.visible = fullBody && (hidden & PaintMode.LEFT_ARM) == 0;
        self.rightLeg.visible = fullBody && (hidden & PaintMode.RIGHT_LEG) == 0;
        self.leftLeg.visible = fullBody && (hidden & PaintMode.LEFT_LEG) == 0;

        // Static preview: reset parts to their resting pose.
        if (state.getDataOrDefault(PaintMode.STATIC_PREVIEW_KEY, false)) {
            // This discards the rotations that setupAnim just applied; it runs before the pose
            // step, so a pose can still override it.
            self.head.resetPose();
            self.body.resetPose();
            self.rightArm.resetPose();
            self.leftArm.resetPose();
            self.rightLeg.resetPose();
            self.leftLeg.resetPose();
        }

        MechaPose pose = state.getData(PoseManager.POSE_KEY);
        // Returning here also skips the overlay copy and the visibility AND below, so overlays
        // keep whatever setupAnim left them.
        if (pose == null) return;

        apply(pose, "head", self.head);
        apply(pose, "body", self.body);
        apply(pose, "right_arm", self.rightArm);
        apply(pose, "left_arm", self.leftArm);
        apply(pose, "right_leg", self.rightLeg);
        apply(pose, "left_leg", self.leftLeg);

        // Overlays follow their base part.
        copyTransform(self.head, self.hat);
        copyTransform(self.body, self.jacket);
        copyTransform(self.rightArm, self.rightSleeve);
        copyTransform(self.leftArm, self.leftSleeve);
        copyTransform(self.rightLeg, self.rightPants);
        copyTransform(self.leftLeg, self.leftPants);

        // AND, never OR: an overlay that is already hidden stays hidden
        // even while its base part is visible.
        self.hat.visible &= self.head.visible;
        self.jacket.visible &= self.body.visible;
        self.rightSleeve.visible &= self.rightArm.visible;
        self.leftSleeve.visible &= self.leftArm.visible;
        self.rightPants.visible &= self.rightLeg.visible;
        self.leftPants.visible &= self.leftLeg.visible;
    }

    /**
     * Rotation and pivot are handled separately, and a null array leaves that property untouched;
     * for example, a pose with only a "head" rotation keeps the head's current position. Non-null
     * arrays are read at indices 0 to 2 as x, y, z.
     */
    private static void apply(MechaPose pose, String name, ModelPart part) {
        float[] r = pose.get(name);
        if (r != null) {
            part.xRot = r[0];
            part.yRot = r[1];
            part.zRot = r[2];
        }
        float[] p = pose.pivot(name);
        if (p != null) {
            part.setPos(p[0], p[1], p[2]);
        }
    }

    /**
     * Copies position, rotation and scale, but not visibility, which the caller combines
     * afterwards.
     */
    private static void copyTransform(ModelPart from, ModelPart to) {
        to.x = from.x;
        to.y = from.y;
        to.z = from.z;
        to.xRot = from.xRot;
        to.yRot = from.yRot;
        to.zRot = from.zRot;
        to.xScale = from.xScale;
        to.yScale = from.yScale;
        to.zScale = from.zScale;
    }
}
