/*
 * During SEEKING on the client, a player whom ClientGameState marks as a crawling hunter keeps the
 * SWIMMING pose. The hook turns sprint off, forces the pose and cancels vanilla's pose update. All
 * other players keep vanilla behaviour.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerClientMixin {

    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void camocraft$preserveSyncedHunterCrawl(CallbackInfo ci) {
        Player self = (Player) (Object) this;
        if (self.level().isClientSide()
                && ClientGameState.phase == GamePhase.SEEKING
                && ClientGameState.isHunterCrawling(self.getUUID())) {
            // Keep the synced crawl pose instead of vanilla's pose update.
            self.setSprinting(false);
            // The pose is set only when it differs, so nothing is rewritten while the crawl pose
            // already holds.
            if (self.getPose() != Pose.SWIMMING) {
                self.setPose(Pose.SWIMMING);
            }
            ci.cancel();
        }
    }
}
