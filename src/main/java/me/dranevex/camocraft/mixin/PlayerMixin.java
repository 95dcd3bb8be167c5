package me.dranevex.camocraft.mixin;

import me.dranevex.camocraft.game.GameManager;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin {

    /**
     * The server's twin of PlayerClientMixin: a crawling hunter keeps SWIMMING, the vanilla crawl
     * pose, and is never sprinting. Cancelling stops vanilla from standing the hunter back up.
     */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void camocraft$keepHunterCrawl(CallbackInfo ci) {
        Player self = (Player) (Object) this;
        // False for anything but a living seeking hunter who toggled crawl on the server.
        if (GameManager.isHunterCrawling(self)) {
            self.setSprinting(false);
            if (self.getPose() != Pose.SWIMMING) {
                self.setPose(Pose.SWIMMING);
            }
            ci.cancel();
        }
    }
}
