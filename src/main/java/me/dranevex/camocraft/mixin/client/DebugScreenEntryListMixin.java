/*
 * Keeps the entity hitbox debug overlay off whenever the round phase is anything other than idle.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DebugScreenEntryList.class)
public abstract class DebugScreenEntryListMixin {

    @Shadow
    public abstract DebugScreenEntryStatus getStatus(Identifier id);

    @Shadow
    public abstract void setStatus(Identifier id, DebugScreenEntryStatus status);

    @Inject(method = "toggleStatus", at = @At("HEAD"), cancellable = true)
    private void camocraft$lockRoundEntityHitboxes(Identifier id, CallbackInfoReturnable<Boolean> cir) {
        if (ClientGameState.phase == GamePhase.IDLE) return;
        if (!DebugScreenEntries.ENTITY_HITBOXES.equals(id)) return;

        // A toggle of the hitbox entry is swallowed: the status is forced to NEVER if it was
        // anything else, and false is returned in place of vanilla's result. The key press
        // therefore neither turns hitboxes on nor leaves them on, while other entries and the idle
        // phase go through vanilla.
        if (getStatus(id) != DebugScreenEntryStatus.NEVER) {
            setStatus(id, DebugScreenEntryStatus.NEVER);
        }
        cir.setReturnValue(false);
    }
}
