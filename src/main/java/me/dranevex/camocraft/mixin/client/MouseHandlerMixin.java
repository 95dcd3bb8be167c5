package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.camera.RoundCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands mouse look and scroll to the round camera while it is in use.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /**
     * Replaces vanilla's player turn with the round camera's. Outside the round camera the turn
     * goes to the player unchanged.
     */
    @Redirect(
            method = "turnPlayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"
            )
    )
    private void camocraft$roundCameraTurn(LocalPlayer player, double dx, double dy) {
        if (RoundCamera.usesCustomCamera()) {
            // Orbits the camera, or turns the player itself while the camera follows it.
            RoundCamera.mouseTurn(player, dx, dy);
        } else {
            player.turn(dx, dy);
        }
    }

    /**
     * The scroll zooms the round camera instead of cycling the hotbar. handleScroll declines while a
     * screen is open, so screens still get their scroll.
     */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void camocraft$roundCameraScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Scroll events from any other window are ignored.
        if (window != Minecraft.getInstance().getWindow().handle()) return;
        if (RoundCamera.handleScroll(horizontal, vertical)) {
            ci.cancel();
        }
    }
}
