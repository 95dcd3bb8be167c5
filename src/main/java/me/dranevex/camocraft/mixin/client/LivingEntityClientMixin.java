/*
 * Client-side mixin on every living entity that reshapes hitboxes and adds wall and ceiling
 * clinging for the local player. Players using a block hitbox get one of two fixed block sizes and
 * are kept out of pushing in both directions. Outside block mode, during any non-IDLE phase, a
 * pose id can supply the hitbox instead. For climbing, the head-of-travel hook reads jump and
 * shift, probes for support and sets vertical speed. The onClimbable and ladder-slide hooks report
 * that state to vanilla, and the end-of-travel hook re-probes after movement to switch surfaces or
 * let go. The four flags below are per-entity state shared by all these hooks.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.entity.BlockAvatarEntity;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.game.PoseHitboxes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
public abstract class LivingEntityClientMixin {
    /**
     * Dimensions for a moving block disguise: 0.45 wide and 0.75 tall, with the eye at half height
     * (0.375).
     */
    @Unique private static final EntityDimensions CAMOCRAFT_MOVING_BLOCK_DIMENSIONS =
            EntityDimensions.fixed(0.45f, 0.75f).withEyeHeight(0.375f);
    /**
     * Dimensions for a frozen block disguise: a full 1x1 block with the eye at its centre (0.5).
     */
    @Unique private static final EntityDimensions CAMOCRAFT_FROZEN_BLOCK_DIMENSIONS =
            EntityDimensions.fixed(1.0f, 1.0f).withEyeHeight(0.5f);
    /**
     * The code never sets this and ceilingAttached true at once: every path that sets one clears
     * the other, and detaching clears both.
     */
    @Unique private boolean camocraft$wallAttached;
    @Unique private boolean camocraft$ceilingAttached;
    /**
     * Recomputed from input on every travel tick while on a wall, and cleared while hanging from a
     * ceiling.
     */
    @Unique private boolean camocraft$wallDescending;
    @Unique private boolean camocraft$wallClimbing;

    /**
     * Block hiders get the frozen or moving block size. Otherwise, on the client outside block
     * mode and outside IDLE, the player's pose id is mapped to a hitbox. A null mapping leaves
     * vanilla's dimensions in place.
     */
    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void camocraft$clientBlockDimensions(Pose pose,
                                                 CallbackInfoReturnable<EntityDimensions> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (camocraft$isClientBlockHider(self)) {
            cir.setReturnValue(ClientGameState.usesFrozenBlockHitbox(self.getUUID())
                    ? CAMOCRAFT_FROZEN_BLOCK_DIMENSIONS
                    : CAMOCRAFT_MOVING_BLOCK_DIMENSIONS);
            // Returns early so a pose hitbox never replaces a block hitbox.
            return;
        }

        if (self.level().isClientSide()
                && !ClientGameState.isBlockMode()
                && ClientGameState.phase != GamePhase.IDLE) {
            EntityDimensions poseDimensions =
                    PoseHitboxes.forPose(PoseManager.getPoseId(self.getUUID()));
            if (poseDimensions != null) {
                cir.setReturnValue(poseDimensions);
            }
        }
    }

    /**
     * Block-disguised players report themselves unpushable, so other entities cannot shove them.
     */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void camocraft$clientBlockNotPushable(CallbackInfoReturnable<Boolean> cir) {
        if (camocraft$isClientBlockHider((LivingEntity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Cancelled when either side is a block hider, so collision separation neither moves a
     * disguise nor is moved by one.
     */
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private void camocraft$clientNoPlayerSeparation(Entity other, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (camocraft$isClientBlockHider(self) || camocraft$isClientBlockHider(other)) {
            ci.cancel();
        }
    }

    /**
     * True only for a Player on the client whose UUID ClientGameState marks as using a block
     * hitbox.
     */
    @Unique
    private static boolean camocraft$isClientBlockHider(Entity entity) {
        return entity instanceof Player player
                && (entity.level().isClientSide()
                && ClientGameState.usesBlockHitbox(player.getUUID()));
    }

    /**
     * Reports climbing only for the local player while climbing is allowed and the current
     * attachment still has its support. In every other case the vanilla result stands.
     */
    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void camocraft$clientWallClimb(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        LocalPlayer local = Minecraft.getInstance().player;
        // A block-mode participant in water lets go of any surface. Passing false keeps the
        // current vertical speed, so the water handling in travel is not disturbed.
        if (self == local && camocraft$isBlockWaterParticipant(self)) {
            camocraft$detachFromSurface(self, false);
            return;
        }

        if (local == null
                || !(self instanceof Player player)
                || !self.level().isClientSide()
                || !player.getUUID().equals(local.getUUID())
                || !camocraft$mayClimb()) {
            return;
        }

        if ((camocraft$wallAttached && camocraft$hasWallBeside(self))
                || (camocraft$ceilingAttached && camocraft$hasCeilingAbove(self))) {
            cir.setReturnValue(true);
        }
    }

    /**
     * While descending along a wall, returning false stops vanilla's ladder handling from holding
     * the player in place, so the descent speed takes effect.
     */
    @Inject(method = "isSuppressingSlidingDownLadder", at = @At("HEAD"), cancellable = true)
    private void camocraft$allowClientWallDescent(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        LocalPlayer local = Minecraft.getInstance().player;
        if (self.level().isClientSide()
                && self == local
                && camocraft$wallAttached
                && camocraft$wallDescending) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The movement vector is always returned unchanged. This hook works only through side effects
     * on the attachment flags and on the entity's delta movement, applied before vanilla travel
     * runs.
     */
    @ModifyVariable(method = "travel",
            at = @At(value = "HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 camocraft$clientStickyWallInput(Vec3 movement) {
        LivingEntity self = (LivingEntity) (Object) this;
        LocalPlayer local = Minecraft.getInstance().player;
        if (self == local && camocraft$isBlockWaterParticipant(self)) {
            camocraft$detachFromSurface(self, true);
            // Holding shift in water caps vertical speed at -0.04. For example, a y speed of 0.1
            // becomes -0.04, while -0.2 stays -0.2.
            if (local.input != null && local.input.keyPresses.shift()) {
                Vec3 velocity = self.getDeltaMovement();
                self.setDeltaMovement(velocity.x, Math.min(velocity.y, -0.04), velocity.z);
            }
            return movement;
        }

        if (local == null
                || self != local
                || !self.level().isClientSide()
                || !camocraft$mayClimb()) {
            // Any other entity, or a phase where climbing is not allowed, drops all attachment.
            // Vertical speed is zeroed if the player was on a wall.
            camocraft$detachFromSurface(self, true);
            return movement;
        }

        // A null input is read as no keys pressed, so no new attachment can start.
        Input input = local.input == null
                ? Input.EMPTY
                : local.input.keyPresses;
        boolean wallSupport = camocraft$hasWallBeside(self);
        boolean ceilingSupport = camocraft$hasCeilingAbove(self);
        // False means nothing is attached after this tick's update, so vanilla movement runs
        // untouched.
        if (!camocraft$updateAttachment(self, input, wallSupport, ceilingSupport)) {
            return movement;
        }

        // Hanging from a ceiling cancels any climb or descent and holds vertical speed at zero.
        if (camocraft$ceilingAttached) {
            camocraft$wallClimbing = false;
            camocraft$wallDescending = false;
            Vec3 velocity = self.getDeltaMovement();
            self.setDeltaMovement(velocity.x, 0.0, velocity.z);
            return movement;
        }
        // Jump alone climbs at 0.2 and shift alone descends at -0.13. Both keys together, or
        // neither, hold the player still at 0.
        camocraft$wallClimbing = input.jump() && !input.shift();
        camocraft$wallDescending = input.shift() && !input.jump();
        Vec3 velocity = self.getDeltaMovement();
        double vertical = camocraft$wallDescending ? -0.13
                : camocraft$wallClimbing ? 0.2
                : 0.0;
        self.setDeltaMovement(velocity.x, vertical, velocity.z);
        return movement;
    }

    /**
     * Runs after vanilla travel has moved the player. It re-probes both surfaces and moves the
     * attachment from a lost wall to a ceiling, or from a lost ceiling to a wall, when the other
     * surface is there; otherwise it detaches. It then writes back the controlled vertical speed
     * over whatever travel produced, and resets fall distance so time spent clinging builds no
     * fall damage.
     */
    @Inject(method = "travel", at = @At("RETURN"))
    private void camocraft$clientFinishStickyWall(Vec3 movement, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        LocalPlayer local = Minecraft.getInstance().player;
        if ((!camocraft$wallAttached && !camocraft$ceilingAttached)
                || self != local
                || !self.level().isClientSide()) {
            return;
        }

        boolean wallSupport = camocraft$hasWallBeside(self);
        boolean ceilingSupport = camocraft$hasCeilingAbove(self);
        if (camocraft$wallAttached && !wallSupport) {
            if (!ceilingSupport) {
                camocraft$detachFromSurface(self, true);
                return;
            }
            camocraft$wallAttached = false;
            camocraft$ceilingAttached = true;
        } else if (camocraft$ceilingAttached && !ceilingSupport) {
            if (!wallSupport) {
                // Passing false here has no effect on velocity, since only a wall attachment
                // triggers the vertical reset.
                camocraft$detachFromSurface(self, false);
                return;
            }
            camocraft$ceilingAttached = false;
            camocraft$wallAttached = true;
        }

        Vec3 velocity = self.getDeltaMovement();
        double vertical = camocraft$ceilingAttached ? 0.0
                : camocraft$wallDescending ? -0.13
                : camocraft$wallClimbing ? 0.2
                : 0.0;
        self.setDeltaMovement(velocity.x, vertical, velocity.z);
        self.resetFallDistance();
    }

    /**
     * A state machine over the attachment flags. It returns whether the player is attached after
     * this tick, and each path that returns false has already cleared the flags or never set them.
     */
    @Unique
    private boolean camocraft$updateAttachment(
            LivingEntity entity, Input input,
            boolean wallSupport, boolean ceilingSupport) {
        if (camocraft$ceilingAttached) {
            // Shift drops the player from a ceiling, even if the ceiling is still there.
            if (input.shift()) {
                camocraft$detachFromSurface(entity, false);
                return false;
            }
            if (ceilingSupport) return true;
            if (wallSupport) {
                camocraft$ceilingAttached = false;
                camocraft$wallAttached = true;
                return true;
            }
            camocraft$detachFromSurface(entity, false);
            return false;
        }

        if (camocraft$wallAttached) {
            // Jumping while on a wall with a ceiling above moves the player to the ceiling, even
            // if the wall is still beside them.
            if (ceilingSupport && input.jump() && !input.shift()) {
                camocraft$wallAttached = false;
                camocraft$ceilingAttached = true;
                return true;
            }
            if (wallSupport) return true;
            // If the wall is gone and a ceiling is above and shift is not held, the player moves
            // onto the ceiling instead of falling.
            if (ceilingSupport && !input.shift()) {
                camocraft$wallAttached = false;
                camocraft$ceilingAttached = true;
                return true;
            }
            camocraft$detachFromSurface(entity, true);
            return false;
        }

        // A new attachment needs jump without shift. A ceiling is chosen before a wall when both
        // are present.
        if (!input.jump() || input.shift()) return false;
        if (ceilingSupport) {
            camocraft$ceilingAttached = true;
            return true;
        }
        if (wallSupport) {
            camocraft$wallAttached = true;
            return true;
        }
        return false;
    }

    /**
     * Clears all four flags. With clearControlledVertical set, a player leaving a wall also loses
     * the climb or descent speed, so it does not carry over into free movement.
     */
    @Unique
    private void camocraft$detachFromSurface(LivingEntity entity, boolean clearControlledVertical) {
        if (clearControlledVertical && camocraft$wallAttached) {
            Vec3 velocity = entity.getDeltaMovement();
            entity.setDeltaMovement(velocity.x, 0.0, velocity.z);
        }
        camocraft$wallAttached = false;
        camocraft$ceilingAttached = false;
        camocraft$wallDescending = false;
        camocraft$wallClimbing = false;
    }

    /**
     * Clinging needs the local player to be a participant during HIDING or SEEKING.
     */
    @Unique
    private static boolean camocraft$mayClimb() {
        return ClientGameState.isSelfParticipant()
                && (ClientGameState.phase == GamePhase.HIDING
                || ClientGameState.phase == GamePhase.SEEKING);
    }

    /**
     * Widens the hitbox by 0.075 on each horizontal side and trims the top and bottom by 20% of
     * the height, capped at 0.08. A 1.8-tall box loses 0.08 at each end and a 0.3-tall box loses
     * 0.06, so the floor and ceiling do not count as a wall. A probe outside the world border
     * finds nothing. A block collision or a solid block avatar counts as a wall.
     */
    @Unique
    private static boolean camocraft$hasWallBeside(LivingEntity entity) {
        AABB box = entity.getBoundingBox();
        double insetY = Math.min(0.08, Math.max(0.0, (box.maxY - box.minY) * 0.2));
        AABB probe = new AABB(
                box.minX - 0.075, box.minY + insetY, box.minZ - 0.075,
                box.maxX + 0.075, box.maxY - insetY, box.maxZ + 0.075);
        if (!entity.level().getWorldBorder().isWithinBounds(probe)) return false;
        return entity.level().getBlockCollisions(entity, probe).iterator().hasNext()
                || camocraft$hasFrozenBlockAvatar(entity, probe);
    }

    /**
     * Probes a thin slab from 0.001 to 0.085 above the hitbox top. The slab is inset horizontally
     * by 20% of width or depth, capped at 0.08; a 0.45 width gives 0.09, capped to 0.08. This
     * keeps blocks touching the sides from counting as a ceiling.
     */
    @Unique
    private static boolean camocraft$hasCeilingAbove(LivingEntity entity) {
        AABB box = entity.getBoundingBox();
        double insetX = Math.min(0.08, Math.max(0.0, (box.maxX - box.minX) * 0.2));
        double insetZ = Math.min(0.08, Math.max(0.0, (box.maxZ - box.minZ) * 0.2));
        AABB probe = new AABB(
                box.minX + insetX, box.maxY + 0.001, box.minZ + insetZ,
                box.maxX - insetX, box.maxY + 0.085, box.maxZ - insetZ);
        if (!entity.level().getWorldBorder().isWithinBounds(probe)) return false;
        return entity.level().getBlockCollisions(entity, probe).iterator().hasNext()
                || camocraft$hasFrozenBlockAvatar(entity, probe);
    }

    /**
     * Block avatars that report themselves solid for this entity count as support, alongside real
     * block collisions.
     */
    @Unique
    private static boolean camocraft$hasFrozenBlockAvatar(LivingEntity entity, AABB probe) {
        return !entity.level().getEntitiesOfClass(
                BlockAvatarEntity.class, probe,
                avatar -> avatar.isSolidFor(entity)).isEmpty();
    }

    /**
     * True on the client for an entity in water during HIDING or SEEKING in block mode, when its
     * UUID is among the round participants.
     */
    @Unique
    private static boolean camocraft$isBlockWaterParticipant(LivingEntity entity) {
        return entity.level().isClientSide()
                && entity.isInWater()
                && ClientGameState.isBlockMode()
                && (ClientGameState.phase == GamePhase.HIDING
                || ClientGameState.phase == GamePhase.SEEKING)
                && ClientGameState.participants.contains(entity.getUUID());
    }
}
