/*
 * Filters raw key events for the main game window before vanilla handles them, so that freecam has
 * its own keys.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.camera.RoundCamera;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    /**
     * Set by the Escape press that toggles freecam, so the rest of that keystroke (repeats and the
     * release) is swallowed even after freecam is off; it is cleared on the release.
     */
    @Unique
    private boolean camocraft$suppressFreecamEscape;

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void camocraft$freecamKeys(long window, int action, KeyEvent event, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (window != minecraft.getWindow().handle()) return;

        // F1, vanilla's hide-interface key, does nothing while the local player is frozen.
        if (event.key() == GLFW.GLFW_KEY_F1 && ClientGameState.isSelfFrozen()) {
            ci.cancel();
            return;
        }

        if (event.key() == GLFW.GLFW_KEY_ESCAPE && camocraft$suppressFreecamEscape) {
            if (action == GLFW.GLFW_RELEASE) camocraft$suppressFreecamEscape = false;
            ci.cancel();
            return;
        }

        // With a screen open (chat, say), Q, E and Escape are the screen's keys.
        if (!RoundCamera.freecam || minecraft.screen != null) return;

        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (action == GLFW.GLFW_PRESS) {
                camocraft$suppressFreecamEscape = true;
                RoundCamera.toggleFreecam(minecraft);
            }
            ci.cancel();
            return;
        }

        // Q steps back (-1) and E forward (+1) through the hunters. Only the press cycles; press
        // and repeat are cancelled, and the release is let through.
        int direction;
        if (event.key() == GLFW.GLFW_KEY_Q) {
            direction = -1;
        } else if (event.key() == GLFW.GLFW_KEY_E) {
            direction = 1;
        } else {
            return;
        }

        if (action == GLFW.GLFW_PRESS) RoundCamera.cycleSpectatedHunter(minecraft, direction);
        if (action != GLFW.GLFW_RELEASE) ci.cancel();
    }
}
