/*
 * Makes isShiftKeyDown report false for round-locked players, hiding their sneak state, except for
 * block-round participants in water, who keep the real value; everyone else runs the method
 * normally.
 */
package me.dranevex.camocraft.mixin;

import me.dranevex.camocraft.game.GameManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin {
    @Inject(method = "isShiftKeyDown", at = @At("HEAD"), cancellable = true)
    private void camocraft$hideRoundSneakState(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player
                && GameManager.isRoundInteractionLocked(player)
                // Block-round participants keep their sneak state while in water.
                && !(self.isInWater()
                    && GameManager.isBlockRoundParticipant(self))) {
            cir.setReturnValue(false);
        }
    }
}
