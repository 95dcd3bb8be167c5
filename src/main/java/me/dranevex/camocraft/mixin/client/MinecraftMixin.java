/*
 * Client hooks on Minecraft for round roles. Before vanilla handles keybinds, queued clicks on
 * vanilla keys that share a binding with an active round ability are drained, so only the ability
 * fires. Attacks by a seeking-phase hunter holding the paint gun are rate-limited through a
 * cooldown field. That field is reset whenever the player is not a seeking-phase hunter
 * participant. After each frame is blitted to the screen, an open PaintScreen gets the chance to
 * sample its queued picker pixel.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.CamoCraftClient;
import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.screen.PaintScreen;
import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * Game tick from which the next paint gun melee is allowed. MIN_VALUE means no cooldown is
     * pending.
     */
    @Unique private long camocraft$nextPaintGunMeleeTick = Long.MIN_VALUE;

    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void camocraft$consumeRoundRoleKeyPresses(CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (ClientGameState.phase != GamePhase.SEEKING
                || !ClientGameState.isSelfParticipant()
                || !ClientGameState.isSelfHunter()) {
            // Resetting here means a cooldown from an earlier round or role never blocks the first
            // hit of a later one.
            camocraft$nextPaintGunMeleeTick = Long.MIN_VALUE;
        }
        // Swallow vanilla key presses that share a key with an active round ability.
        if (ClientGameState.phase == GamePhase.SEEKING && ClientGameState.isSelfParticipant()) {
            // Hunters only drain the drop and inventory keys, when those share the crawl binding.
            // The early return keeps the hider checks below from ever touching a hunter.
            if (ClientGameState.isSelfHunter() && CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING != null) {
                if (CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING.same(minecraft.options.keyDrop)) {
                    // Looping consumeClick until it returns false empties every queued press, so
                    // vanilla's handling that follows sees none.
                    while (minecraft.options.keyDrop.consumeClick()) {}
                }
                if (CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING.same(minecraft.options.keyInventory)) {
                    while (minecraft.options.keyInventory.consumeClick()) {}
                }
                return;
            }
            if (ClientGameState.isSelfHunter()) return;
            if (CamoCraftClient.FREECAM_KEY_MAPPING != null
                    && CamoCraftClient.FREECAM_KEY_MAPPING.same(minecraft.options.keyDrop)) {
                while (minecraft.options.keyDrop.consumeClick()) {}
            }
            // Hotbar keys are swallowed only while a charge remains. Once the charge is used, the
            // shared key selects hotbar slots again.
            if (ClientGameState.hasCloneCharge()
                    && CamoCraftClient.CLONE_KEY_MAPPING != null) {
                for (KeyMapping hotbarKey : minecraft.options.keyHotbarSlots) {
                    if (CamoCraftClient.CLONE_KEY_MAPPING.same(hotbarKey)) {
                        while (hotbarKey.consumeClick()) {}
                    }
                }
            }
            if (ClientGameState.hasInvisibilityCharge()
                    && CamoCraftClient.INVISIBILITY_KEY_MAPPING != null) {
                for (KeyMapping hotbarKey : minecraft.options.keyHotbarSlots) {
                    if (CamoCraftClient.INVISIBILITY_KEY_MAPPING.same(hotbarKey)) {
                        while (hotbarKey.consumeClick()) {}
                    }
                }
            }
        }
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void camocraft$limitPaintGunMelee(CallbackInfoReturnable<Boolean> cir) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (minecraft.player == null
                || minecraft.level == null
                || ClientGameState.phase != GamePhase.SEEKING
                || !ClientGameState.isSelfParticipant()
                || !ClientGameState.isSelfHunter()
                || !GameManager.isPaintGun(minecraft.player.getMainHandItem())) {
            return;
        }

        // Example: an attack allowed at tick 1000 sets the next allowed tick to 1200. An attempt
        // at 1150 is refused, returns false and does not extend the cooldown. An attempt at 1200
        // goes through.
        long now = minecraft.level.getGameTime();
        if (now < camocraft$nextPaintGunMeleeTick) {
            // Paint gun melee is allowed at most once every 200 ticks.
            cir.setReturnValue(false);
            return;
        }

        camocraft$nextPaintGunMeleeTick = now + 200L;
    }

    /**
     * Hooked right after blitToScreen, so the sampled pixel comes from the frame actually
     * presented.
     */
    @Inject(
            method = "renderFrame",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;blitToScreen()V",
                    shift = At.Shift.AFTER
            )
    )
    private void camocraft$captureCurrentFramePickerPixel(boolean renderLevel, CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (minecraft.screen instanceof PaintScreen paintScreen) {
            paintScreen.captureQueuedPickerPixelFromPresentedFrame();
        }
    }
}
