/*
 * Each tick, the two hitbox flags from ClientGameState are compared with the values seen last
 * time, and the player's dimensions are refreshed only when either flag changes. getSkin lets
 * vanilla compute its result first and then swaps in the override skin when there is one.
 */
package me.dranevex.camocraft.mixin.client;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.skin.ClientSkinManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two client-side player rules:
 *
 * <ul>
 *   <li>A player whose block hitbox state changed refreshes its dimensions.</li>
 *   <li>A per-player skin override replaces the vanilla one.</li>
 * </ul>
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

	/**
	 * Both cached flags start false, so a player already using a block hitbox is refreshed on its
	 * first tick.
	 */
	@Unique
	private boolean camocraft$lastUsesBlockHitbox;
	@Unique
	private boolean camocraft$lastUsesFrozenBlockHitbox;

	@Inject(method = "tick", at = @At("HEAD"))
	private void camocraft$refreshTrackedBlockDimensions(CallbackInfo ci) {
		AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
		boolean usesBlockHitbox = ClientGameState.usesBlockHitbox(self.getUUID());
		boolean usesFrozenBlockHitbox = ClientGameState.usesFrozenBlockHitbox(self.getUUID());
		// refreshDimensions runs only on a change, not on every tick. Both cached values are
		// updated together before the refresh.
		if (usesBlockHitbox != camocraft$lastUsesBlockHitbox
			|| usesFrozenBlockHitbox != camocraft$lastUsesFrozenBlockHitbox) {
			camocraft$lastUsesBlockHitbox = usesBlockHitbox;
			camocraft$lastUsesFrozenBlockHitbox = usesFrozenBlockHitbox;
			self.refreshDimensions();
		}
	}

	@Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
	private void camocraft$overrideSkin(CallbackInfoReturnable<PlayerSkin> cir) {
		AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
		PlayerSkin override = ClientSkinManager.getOverrideSkin(self.getUUID());
		// A null override leaves the vanilla skin in place.
		if (override != null)
			cir.setReturnValue(override);
	}
}
