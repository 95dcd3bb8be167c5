/*
 * Changes two client-side answers that vanilla asks of player entities during a round: whether
 * sprint particles may spawn, and whether the player is sneaking.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityClientMixin {

    /**
     * Blocks vanilla sprint particles only on the client, only for real living hider players.
     */
    @Inject(method = "canSpawnSprintParticle", at = @At("HEAD"), cancellable = true)
    private void camocraft$hideHiderGroundParticles(CallbackInfoReturnable<Boolean> cir) {
        // The check is keyed by UUID, so it stops particles for every living hider this client
        // sees, not only the local player.
        Entity self = (Entity) (Object) this;
        if (self instanceof Player
                && self.level().isClientSide()
                && ClientGameState.isLivingHider(self.getUUID())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Hides the sneak state of round participants, except for block-mode players in water
     * while hiding or seeking.
     */
    @Inject(method = "isShiftKeyDown", at = @At("HEAD"), cancellable = true)
    private void camocraft$hideRoundSneakState(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player
                && self.level().isClientSide()
                && ClientGameState.phase != GamePhase.IDLE
                && ClientGameState.participants.contains(self.getUUID())) {
            // Block-mode participants in water during hiding or seeking keep vanilla's answer, so
            // their sneak can still read true. Every other participant outside the idle phase
            // reports not sneaking.
            if (ClientGameState.isBlockMode()
                    && self.isInWater()
                    && (ClientGameState.phase == GamePhase.HIDING || ClientGameState.phase == GamePhase.SEEKING)) {
                return;
            }
            cir.setReturnValue(false);
        }
    }
}
