package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.paint.PaintMode;
import me.dranevex.camocraft.client.pose.MechaPose;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.client.skin.ClientSkinManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side avatar presentation rules: skin overrides, custom poses, paint
 * and preview snapshots, and hiding of round hiders and their name tags.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

	/** Hides name tags of players the round wants hidden. */
	@Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z",
			at = @At("HEAD"), cancellable = true)
	private void camocraft$hideRoundNameTag(Avatar entity, double distanceSq,
			CallbackInfoReturnable<Boolean> cir) {
		if (ClientGameState.shouldHideNameTag(entity.getUUID()))
			cir.setReturnValue(false);
	}

	/**
	 * This runs at the tail, so it overwrites the state vanilla just extracted.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;"
			+ "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
			at = @At("TAIL"))
	private void camocraft$extract(Avatar entity, AvatarRenderState state,
			float partialTick, CallbackInfo ci) {
		PlayerSkin skinOverride = ClientSkinManager.getOverrideSkin(entity.getUUID());
		if (skinOverride != null)
			state.skin = skinOverride;
		boolean poseWheelPreview = PoseManager.isPreviewing(entity.getUUID());
		// Block mode ignores custom poses, except while previewing in the pose wheel.
		MechaPose pose = ClientGameState.isBlockMode() && !poseWheelPreview
			? null
			: PoseManager.getRenderPose(entity.getUUID());
		state.setData(PoseManager.POSE_KEY, pose);
		// In block mode any model rotation is ignored.
		Float modelRotation = ClientGameState.isBlockMode() ? null : ModelRotationManager.getDegrees(entity.getUUID());
		if (modelRotation != null) {
			state.bodyRot = modelRotation;
			// Remove the separately rendered head turn as well as the body turn.
			state.yRot = 0.0F;
		}

		// Paint mode affects only the local player's own avatar.
		boolean localPainter = PaintMode.active
			&& Minecraft.getInstance().player != null
			&& Minecraft.getInstance().player.getUUID().equals(entity.getUUID());
		// A mannequin showing an override skin is treated as a fixed snapshot.
		boolean immutableSnapshot = entity instanceof Mannequin
			&& skinOverride != null;
		boolean customPose = pose != null;
		// No parts are hidden for anyone but the local painter.
		state.setData(PaintMode.HIDDEN_PARTS_KEY, localPainter ? PaintMode.hiddenParts : 0);
		state.setData(PaintMode.STATIC_PREVIEW_KEY, localPainter || immutableSnapshot || customPose);
		if (localPainter || immutableSnapshot || customPose) {
			// Painting, mannequin snapshots and custom poses render without animation.
			state.walkAnimationPos = 0.0F;
			state.walkAnimationSpeed = 0.0F;
			state.ageInTicks = 0.0F;
			state.attackTime = 0.0F;
			state.swimAmount = 0.0F;
			state.ticksUsingItem = 0.0F;
			state.xRot = 0.0F;
			state.yRot = 0.0F;
			state.isCrouching = false;
			state.isFallFlying = false;
			state.isVisuallySwimming = false;
			state.isPassenger = false;
			state.isUsingItem = false;
			state.isAutoSpinAttack = false;
			state.capeFlap = 0.0F;
			state.capeLean = 0.0F;
			state.capeLean2 = 0.0F;
		}
		if (customPose) {
			// The custom pose owns the whole body; clear vanilla pose, arm,
			// elytra and flying state.
			state.pose = Pose.STANDING;
			state.bedOrientation = null;
			state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
			state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
			state.elytraRotX = 0.0F;
			state.elytraRotY = 0.0F;
			state.elytraRotZ = 0.0F;
			state.fallFlyingTimeInTicks = 0.0F;
			state.shouldApplyFlyingYRot = false;
			state.flyingYRot = 0.0F;
		}
		if (poseWheelPreview) {
			// Show the preview as a plain standing player without items,
			// equipment, scaling or status overlays.
			state.boundingBoxWidth = 0.6F;
			state.boundingBoxHeight = 1.8F;
			state.eyeHeight = 1.62F;
			state.scale = 1.0F;
			state.ageScale = 1.0F;
			state.deathTime = 0.0F;
			state.ticksSinceKineticHitFeedback = 0.0F;
			state.speedValue = 0.0F;
			state.isUpsideDown = false;
			state.isFullyFrozen = false;
			state.isBaby = false;
			state.isInWater = false;
			state.hasRedOverlay = false;
			state.rightHandItemState.clear();
			state.leftHandItemState.clear();
			state.headItem.clear();
			state.heldOnHead.clear();
			state.rightHandItemStack = ItemStack.EMPTY;
			state.leftHandItemStack = ItemStack.EMPTY;
			state.headEquipment = ItemStack.EMPTY;
			state.chestEquipment = ItemStack.EMPTY;
			state.legsEquipment = ItemStack.EMPTY;
			state.feetEquipment = ItemStack.EMPTY;
			state.arrowCount = 0;
			state.stingerCount = 0;
			state.parrotOnLeftShoulder = null;
			state.parrotOnRightShoulder = null;
			state.showCape = false;
		}
		if (ClientGameState.shouldHideNameTag(entity.getUUID())) {
			state.nameTag = null;
			state.scoreText = null;
		}
		// The pose wheel preview takes precedence over every hiding rule.
		if (!poseWheelPreview && (ClientGameState.shouldReplaceAvatar(entity.getUUID())
			|| ClientGameState.shouldHideHiderFromSelf(entity.getUUID())
			|| ClientGameState.shouldHideInvisibleHider(entity.getUUID()))) {
			// Render hidden players as invisible spectators without outline,
			// fire or name tag.
			state.isInvisible = true;
			state.isInvisibleToPlayer = true;
			state.isSpectator = true;
			state.outlineColor = 0;
			state.displayFireAnimation = false;
			state.nameTag = null;
			state.scoreText = null;
		} else if (poseWheelPreview) {
			// Preview is meant to be seen; do not inherit hiding or
			// spectator state from the real round.
			state.isInvisible = false;
			state.isInvisibleToPlayer = false;
			state.isSpectator = false;
			state.outlineColor = 0;
			state.displayFireAnimation = false;
			state.nameTag = null;
			state.scoreText = null;
		}
	}
}
