/*
 * Hides the locator bar whenever ClientGameState.hideLocatorBar() is true. It does this by
 * cancelling both the bar's render-state extraction and its background extraction at their start.
 * Both hooks check the same flag, so the bar and its background disappear and return together.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.contextualbar.LocatorBarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocatorBarRenderer.class)
public abstract class LocatorBarRendererMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void camocraft$hideDuringRound(GuiGraphicsExtractor gfx, DeltaTracker delta, CallbackInfo ci) {
        if (ClientGameState.hideLocatorBar()) {
            ci.cancel();
        }
    }

    /**
     * The background has its own extraction method, so it needs its own cancel; cancelling only
     * the bar would leave it visible.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void camocraft$hideBackgroundDuringRound(GuiGraphicsExtractor gfx, DeltaTracker delta, CallbackInfo ci) {
        if (ClientGameState.hideLocatorBar()) {
            ci.cancel();
        }
    }
}
