/*
 * Changes how living entities behave on the server for a hide-and-seek style game. Block-mode
 * hiders get fixed block-sized hitboxes and take no part in pushing, while other hiders may get a
 * hitbox from their pose. Players allowed to wall climb can stick to walls and ceilings. At the
 * head of travel, updateAttachment uses jump and shift input to set four per-entity flags and the
 * vertical speed. At the end of travel the surfaces are checked again, the attachment may switch
 * between wall and ceiling, the vertical speed is set again and fall distance is reset.
 * onClimbable reads the same flags, and block-round participants in water are detached.
 */
package me.dranevex.camocraft.mixin;

import me.dranevex.camocraft.entity.BlockAvatarEntity;
import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.PoseHitboxes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
	/**
	 * Moving block hiders get a box 0.45 wide and 0.75 tall, with the eye at half height (0.375).
	 */
	@Unique
	private static final EntityDimensions CAMOCRAFT_MOVING_BLOCK_DIMENSIONS = EntityDimensions.fixed(0.45F, 0.75F).withEyeHeight(0.375F);
	/**
	 * Frozen block hiders fill a whole block (1 by 1), with the eye at its centre (0.5).
	 */
	@Unique
	private static final EntityDimensions CAMOCRAFT_FROZEN_BLOCK_DIMENSIONS = EntityDimensions.fixed(1.0F, 1.0F).withEyeHeight(0.5F);
	/**
	 * The code never sets wallAttached and ceilingAttached to true at the same time: each change
	 * sets one of them and clears the other, and detachFromSurface clears both.
	 */
	@Unique
	private boolean camocraft$wallAttached;
	@Unique
	private boolean camocraft$ceilingAttached;
	/**
	 * wallDescending and wallClimbing are taken again from input on each wall-attached travel
	 * call, and they are never true together.
	 */
	@Unique
	private boolean camocraft$wallDescending;
	@Unique
	private boolean camocraft$wallClimbing;

	/**
	 * Server block hiders get fixed dimensions whatever their pose. For other entities GameManager
	 * gives a pose id, and PoseHitboxes turns it into dimensions.
	 */
	@Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
	private void camocraft$serverBlockDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (camocraft$isServerBlockHider(self)) {
			cir.setReturnValue(GameManager.isFrozenBlockModeHider(self) ? CAMOCRAFT_FROZEN_BLOCK_DIMENSIONS : CAMOCRAFT_MOVING_BLOCK_DIMENSIONS);
			return;
		}
		int poseId = GameManager.getClassicHiderPoseId(self);
		EntityDimensions poseDimensions = PoseHitboxes.forPose(poseId);
		// A null result keeps the vanilla dimensions for this pose.
		if (poseDimensions != null)
			cir.setReturnValue(poseDimensions);
	}

	// Block hiders on the server cannot be pushed.
	@Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
	private void camocraft$serverBlockNotPushable(CallbackInfoReturnable<Boolean> cir) {
		if (camocraft$isServerBlockHider((LivingEntity) (Object) this))
			cir.setReturnValue(false);
	}

	// Cancel player separation whenever a block hider is either party.
	@Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
	private void camocraft$serverNoPlayerSeparation(Entity other, CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Both parties are checked, so a block hider neither pushes nor is pushed by another
		// entity.
		if (camocraft$isServerBlockHider(self) || camocraft$isServerBlockHider(other))
			ci.cancel();
	}

	@Unique
	private static boolean camocraft$isServerBlockHider(Entity entity) {
		// Only ServerPlayer counts, so client-side copies of players keep vanilla sizing and
		// pushing.
		return entity instanceof ServerPlayer && GameManager.isBlockModeHider(entity);
	}

	@Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
	private void camocraft$serverWallClimb(CallbackInfoReturnable<Boolean> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// In water, block-round participants lose any attachment and get the vanilla result.
		// Passing false leaves their velocity as it is.
		if (!self.level().isClientSide() && camocraft$isBlockWaterParticipant(self)) {
			camocraft$detachFromSurface(self, false);
			return;
		}
		if (!self.level().isClientSide() && self instanceof Player player && GameManager.canWallClimb(player)) {
			// Because && binds tighter than ||, this reports climbable only while the surface it
			// is attached to still exists. Otherwise the vanilla result stands.
			if (camocraft$wallAttached && camocraft$hasWallBeside(self) || camocraft$ceilingAttached && camocraft$hasCeilingAbove(self))
				cir.setReturnValue(true);
		}
	}

	@Inject(method = "isSuppressingSlidingDownLadder", at = @At("HEAD"), cancellable = true)
	private void camocraft$allowServerWallDescent(CallbackInfoReturnable<Boolean> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Returning false while attached to a wall and descending lets the entity slide down
		// instead of being held in place.
		if (!self.level().isClientSide() && camocraft$wallAttached && camocraft$wallDescending)
			cir.setReturnValue(false);
	}

	/**
	 * The movement argument is always returned unchanged. Only the entity's delta movement is
	 * changed before travel runs.
	 */
	@ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private Vec3 camocraft$serverStickyWallInput(Vec3 movement) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (!self.level().isClientSide() && camocraft$isBlockWaterParticipant(self)) {
			camocraft$detachFromSurface(self, true);
			// Holding shift in water caps vertical speed at -0.04, so the player keeps sinking.
			// For example, y 0.02 becomes -0.04, while y -0.1 stays as it is.
			if (self instanceof ServerPlayer serverPlayer && serverPlayer.getLastClientInput().shift()) {
				Vec3 velocity = self.getDeltaMovement();
				self.setDeltaMovement(velocity.x, Math.min(velocity.y, -0.04), velocity.z);
			}
			return movement;
		}
		// Client-side entities and anything that cannot wall climb are detached. Their vertical
		// speed is zeroed if they were on a wall.
		if (self.level().isClientSide() || !(self instanceof Player player) || !GameManager.canWallClimb(player)) {
			camocraft$detachFromSurface(self, true);
			return movement;
		}
		// A Player that is not a ServerPlayer gets empty input, so it can never press jump to
		// attach.
		Input input = player instanceof ServerPlayer serverPlayer ? serverPlayer.getLastClientInput() : Input.EMPTY;
		boolean wallSupport = camocraft$hasWallBeside(self);
		boolean ceilingSupport = camocraft$hasCeilingAbove(self);
		// A false result means the entity is not attached now, so vanilla movement goes on
		// untouched.
		if (!camocraft$updateAttachment(self, input, wallSupport, ceilingSupport))
			return movement;
		// On a ceiling, vertical speed is held at zero so the entity hangs there, and both wall
		// movement flags are cleared.
		if (camocraft$ceilingAttached) {
			camocraft$wallClimbing = false;
			camocraft$wallDescending = false;
			Vec3 velocity = self.getDeltaMovement();
			self.setDeltaMovement(velocity.x, 0.0D, velocity.z);
			return movement;
		}
		camocraft$wallClimbing = input.jump() && !input.shift();
		camocraft$wallDescending = input.shift() && !input.jump();
		Vec3 velocity = self.getDeltaMovement();
		// Jump alone gives 0.2 upward and shift alone gives -0.13. Both keys or neither give 0, so
		// the entity holds still on the wall.
		double vertical = camocraft$wallDescending ? -0.13D : camocraft$wallClimbing ? 0.2D : 0.0D;
		self.setDeltaMovement(velocity.x, vertical, velocity.z);
		return movement;
	}

	@Inject(method = "travel", at = @At("RETURN"))
	private void camocraft$serverFinishStickyWall(Vec3 movement, CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		// This only runs for server entities that are attached when travel finishes.
		if (!(camocraft$wallAttached || camocraft$ceilingAttached) || self.level().isClientSide())
			return;
		boolean wallSupport = camocraft$hasWallBeside(self);
		boolean ceilingSupport = camocraft$hasCeilingAbove(self);
		// If travel moved the entity off its wall, it moves to a ceiling when one is above.
		// Otherwise it detaches and its vertical speed is zeroed.
		if (camocraft$wallAttached && !wallSupport) {
			if (!ceilingSupport) {
				camocraft$detachFromSurface(self, true);
				return;
			}
			camocraft$wallAttached = false;
			camocraft$ceilingAttached = true;
		} else if (camocraft$ceilingAttached && !ceilingSupport) {
			if (!wallSupport) {
				camocraft$detachFromSurface(self, false);
				return;
			}
			camocraft$ceilingAttached = false;
			camocraft$wallAttached = true;
		}
		// Travel has applied gravity by now, so the controlled vertical speed is set again. Fall
		// distance is reset so that clinging never builds up fall damage.
		Vec3 velocity = self.getDeltaMovement();
		double vertical = camocraft$ceilingAttached
			? 0.0D
			: camocraft$wallDescending ? -0.13D : camocraft$wallClimbing ? 0.2D : 0.0D;
		self.setDeltaMovement(velocity.x, vertical, velocity.z);
		self.resetFallDistance();
	}

	/**
	 * Returns whether the entity is attached after this update. Shift drops the entity from a
	 * ceiling, and jump lifts it from a wall onto a ceiling above. A lost surface is swapped for
	 * the other one if that is present. An unattached entity attaches only when jump is pressed
	 * without shift, and a ceiling takes priority over a wall.
	 */
	@Unique
	private boolean camocraft$updateAttachment(LivingEntity entity, Input input, boolean wallSupport, boolean ceilingSupport) {
		if (camocraft$ceilingAttached) {
			if (input.shift()) {
				camocraft$detachFromSurface(entity, false);
				return false;
			}
			if (ceilingSupport)
				return true;
			if (wallSupport) {
				camocraft$ceilingAttached = false;
				camocraft$wallAttached = true;
				return true;
			}
			camocraft$detachFromSurface(entity, false);
			return false;
		}
		if (camocraft$wallAttached) {
			if (ceilingSupport && input.jump() && !input.shift()) {
				camocraft$wallAttached = false;
				camocraft$ceilingAttached = true;
				return true;
			}
			if (wallSupport)
				return true;
			if (ceilingSupport && !input.shift()) {
				camocraft$wallAttached = false;
				camocraft$ceilingAttached = true;
				return true;
			}
			camocraft$detachFromSurface(entity, true);
			return false;
		}
		if (input.jump() && !input.shift()) {
			if (ceilingSupport) {
				camocraft$ceilingAttached = true;
				return true;
			}
			if (wallSupport) {
				camocraft$wallAttached = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * When clearControlledVertical is true, vertical speed is zeroed only if the entity was on a
	 * wall. Leaving the ceiling needs no zeroing because ceiling attachment already holds y at 0.
	 */
	@Unique
	private void camocraft$detachFromSurface(LivingEntity entity, boolean clearControlledVertical) {
		if (clearControlledVertical && camocraft$wallAttached) {
			Vec3 velocity = entity.getDeltaMovement();
			entity.setDeltaMovement(velocity.x, 0.0D, velocity.z);
		}
		camocraft$wallAttached = false;
		camocraft$ceilingAttached = false;
		camocraft$wallDescending = false;
		camocraft$wallClimbing = false;
	}

	@Unique
	private static boolean camocraft$hasWallBeside(LivingEntity entity) {
		AABB box = entity.getBoundingBox();
		// The probe reaches 0.075 past each side, and its top and bottom are pulled in by 20% of
		// the height, capped at 0.08. A 0.75-tall box gives 0.15, capped to 0.08, so blocks
		// touching only the floor or ceiling do not count as a wall.
		double insetY = Math.min(0.08D, Math.max(0.0D, (box.maxY - box.minY) * 0.2D));
		AABB probe = new AABB(box.minX - 0.075D, box.minY + insetY, box.minZ - 0.075D, box.maxX + 0.075D, box.maxY - insetY, box.maxZ + 0.075D);
		// A probe that crosses the world border finds no support.
		if (!entity.level().getWorldBorder().isWithinBounds(probe))
			return false;
		return entity.level().getBlockCollisions(entity, probe).iterator().hasNext() || camocraft$hasFrozenBlockAvatar(entity, probe);
	}

	@Unique
	private static boolean camocraft$hasCeilingAbove(LivingEntity entity) {
		AABB box = entity.getBoundingBox();
		// The slab runs from 0.001 to 0.085 above the head and is inset by 20% of the width,
		// capped at 0.08. A 0.45-wide box is inset 0.08 on each side, leaving 0.29, so blocks only
		// beside the box are not taken for a ceiling.
		double insetX = Math.min(0.08D, Math.max(0.0D, (box.maxX - box.minX) * 0.2D));
		double insetZ = Math.min(0.08D, Math.max(0.0D, (box.maxZ - box.minZ) * 0.2D));
		AABB probe = new AABB(box.minX + insetX, box.maxY + 0.001D, box.minZ + insetZ, box.maxX - insetX, box.maxY + 0.085D, box.maxZ - insetZ);
		if (!entity.level().getWorldBorder().isWithinBounds(probe))
			return false;
		return entity.level().getBlockCollisions(entity, probe).iterator().hasNext() || camocraft$hasFrozenBlockAvatar(entity, probe);
	}

	@Unique
	private static boolean camocraft$hasFrozenBlockAvatar(LivingEntity entity, AABB probe) {
		// Block avatar entities count as surfaces only when isSolidFor says they are solid for
		// this entity.
		return !entity.level().getEntitiesOfClass(BlockAvatarEntity.class, probe, avatar -> avatar.isSolidFor(entity)).isEmpty();
	}

	@Unique
	private static boolean camocraft$isBlockWaterParticipant(LivingEntity entity) {
		return entity.isInWater() && GameManager.isBlockRoundParticipant(entity);
	}
}
