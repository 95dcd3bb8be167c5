/*
 * Rewrites the local player's movement input at the end of each keyboard tick, after vanilla has
 * read the keys. Three rules apply in order: a full lock that empties every key and the move
 * vector; a round rule that drops Shift unless a water or wall descent check allows it; and a
 * seeking rule that drops sprint for hunters whose crawl key shares the sprint key. Look and
 * interaction inputs are not touched.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.CamoCraftClient;
import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.camera.RoundCamera;
import me.dranevex.camocraft.entity.BlockAvatarEntity;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Locks client-side movement inputs while leaving looking/interaction active.
 */
@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin extends ClientInput {

    @Inject(method = "tick", at = @At("TAIL"))
    private void camocraft$freeze(CallbackInfo ci) {
        // Being frozen, or the round camera suppressing movement, clears everything; the later
        // sprint rule then finds sprint false and does nothing.
        if (ClientGameState.isSelfFrozen() || RoundCamera.suppressPlayerMovement(Minecraft.getInstance())) {
            keyPresses = Input.EMPTY;
            moveVector = Vec2.ZERO;
        } else if (ClientGameState.roundActive()
                && ClientGameState.isSelfParticipant()
                && keyPresses.shift()
                && !camocraft$shiftControlsBlockWaterDescent(Minecraft.getInstance())
                && !camocraft$shiftControlsWallDescent(Minecraft.getInstance())) {
            // The Input record is rebuilt with only shift set to false; the other six flags are
            // copied in order.
            keyPresses = new Input(
                    keyPresses.forward(),
                    keyPresses.backward(),
                    keyPresses.left(),
                    keyPresses.right(),
                    keyPresses.jump(),
                    false,
                    keyPresses.sprint()
            );
        }

        Minecraft minecraft = Minecraft.getInstance();
        // When the crawl mapping uses the sprint key, that key means crawl for a seeking hunter,
        // so sprint is cleared. A null mapping or a different key leaves sprint alone.
        if (ClientGameState.phase == GamePhase.SEEKING
                && ClientGameState.isSelfParticipant()
                && ClientGameState.isSelfHunter()
                && keyPresses.sprint()
                && CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING != null
                && CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING.same(minecraft.options.keySprint)) {
            keyPresses = new Input(
                    keyPresses.forward(),
                    keyPresses.backward(),
                    keyPresses.left(),
                    keyPresses.right(),
                    keyPresses.jump(),
                    keyPresses.shift(),
                    false
            );
        }
    }

    /**
     * Block-mode disguises use Shift only as a deliberate water descent control.
     */
    @Unique
    private static boolean camocraft$shiftControlsBlockWaterDescent(Minecraft minecraft) {
        return minecraft.player != null
                && ClientGameState.isBlockMode()
                && ClientGameState.isSelfParticipant()
                && (ClientGameState.phase == GamePhase.HIDING || ClientGameState.phase == GamePhase.SEEKING)
                && minecraft.player.isInWater();
    }

    /**
     * Probes just around the standing collider, then just above it, for world block
     * collisions or frozen block avatars; either one lets Shift through.
     */
    @Unique
    private static boolean camocraft$shiftControlsWallDescent(Minecraft minecraft) {
        if (minecraft.player == null
                || (ClientGameState.phase != GamePhase.HIDING
                && ClientGameState.phase != GamePhase.SEEKING)) {
            return false;
        }

        AABB box = minecraft.player.getBoundingBox();
        // The probe widens the collider by 0.075 on each side and trims its top and bottom by a
        // fifth of its height, capped at 0.08. A 1.8-tall player gives 0.36, clamped to 0.08, so a
        // floor under the feet or a ceiling at head height does not count, only blocks beside the
        // player.
        double insetY = Math.min(0.08, Math.max(0.0, (box.maxY - box.minY) * 0.2));
        AABB probe = new AABB(
                box.minX - 0.075,
                box.minY + insetY,
                box.minZ - 0.075,
                box.maxX + 0.075,
                box.maxY - insetY,
                box.maxZ + 0.075
        );
        // A probe that reaches outside the world border ends the check with false, and the ceiling
        // probe is then not tried.
        if (!minecraft.player.level().getWorldBorder().isWithinBounds(probe)) return false;
        if (minecraft.player.level().getBlockCollisions(minecraft.player, probe).iterator().hasNext()
                || camocraft$hasFrozenBlockAvatar(minecraft, probe)) return true;

        // The ceiling probe is a thin slab from 0.001 to 0.085 above the head, inset by the same
        // rule. A 0.6-wide player gives 0.12, clamped to 0.08, so blocks touching only the edges
        // are ignored.
        double insetX = Math.min(0.08, Math.max(0.0, (box.maxX - box.minX) * 0.2));
        double insetZ = Math.min(0.08, Math.max(0.0, (box.maxZ - box.minZ) * 0.2));
        AABB ceilingProbe = new AABB(
                box.minX + insetX,
                box.maxY + 0.001,
                box.minZ + insetZ,
                box.maxX - insetX,
                box.maxY + 0.085,
                box.maxZ - insetZ
        );
        if (!minecraft.player.level().getWorldBorder().isWithinBounds(ceilingProbe)) return false;
        return minecraft.player.level().getBlockCollisions(minecraft.player, ceilingProbe).iterator().hasNext()
                || camocraft$hasFrozenBlockAvatar(minecraft, ceilingProbe);
    }

    @Unique
    private static boolean camocraft$hasFrozenBlockAvatar(
            Minecraft minecraft, AABB probe) {
        // Counts only avatars that report isSolidFor the local player. It relies on callers having
        // already checked that minecraft.player is non-null.
        return !minecraft.player.level().getEntitiesOfClass(
                BlockAvatarEntity.class,
                probe,
                avatar -> avatar.isSolidFor(minecraft.player)
        ).isEmpty();
    }
}
