/*
 * Cancels the input's jump trigger while the local player is a participant and the phase is hiding
 * or seeking; in every other phase, and for non-participants, vanilla runs unchanged.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.client.player.ClientInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side jump cancellation for the local round participant.
 */
@Mixin(ClientInput.class)
public abstract class ClientInputMixin {

    @Inject(method = "makeJump", at = @At("HEAD"), cancellable = true)
    private void camocraft$disableSyntheticRoundJump(CallbackInfo ci) {
        if (ClientGameState.isSelfParticipant()
                && (ClientGameState.phase == GamePhase.HIDING || ClientGameState.phase == GamePhase.SEEKING)) {
            ci.cancel();
        }
    }
}
