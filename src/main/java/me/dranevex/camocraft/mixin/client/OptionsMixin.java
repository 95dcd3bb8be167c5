package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.camera.RoundCamera;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class OptionsMixin {

    /**
     * While the round camera is active, any view but third-person back is refused, so F5 cannot
     * switch away from it. The camera's own change back on leaving is allowed, because it clears
     * active first.
     */
    @Inject(method = "setCameraType", at = @At("HEAD"), cancellable = true)
    private void camocraft$keepRoundCameraType(CameraType cameraType, CallbackInfo ci) {
        if (RoundCamera.blocksCameraType(cameraType)) {
            ci.cancel();
        }
    }
}
