/*
 * Registers Fabric server hooks that refuse damage, block breaking, attacks and block, entity or
 * item use for any player GameManager reports as round-locked, letting only a usable paint gun
 * through. Unlocked players get PASS or true everywhere, so vanilla handling is unchanged for
 * them. Each call to register adds every hook again, so it belongs in a single startup call.
 */
package me.dranevex.camocraft.game;

import me.dranevex.camocraft.CamoCraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RoundInteractionRules {
    private RoundInteractionRules() {
    }

    public static void register() {
        // Returning false cancels the damage, so locked players take none from any source.
        ServerLivingEntityEvents.ALLOW_DAMAGE
                .register((entity, source, amount) -> !(entity instanceof Player player)
                        || !GameManager.isRoundInteractionLocked(player));
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
                denyIfLocked(player));
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !GameManager.isRoundInteractionLocked(player));
        // A locked player can only land a hit through the paint gun's melee path: SUCCESS when it
        // counts, otherwise FAIL stops the vanilla attack.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!GameManager.isRoundInteractionLocked(player)) return InteractionResult.PASS;
            return GameManager.tryPaintGunMeleeHit(player, entity)
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) ->
                handleTargetedUse(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) ->
                handleTargetedUse(player, level, hand));
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!GameManager.isRoundInteractionLocked(player)) return InteractionResult.PASS;
            ItemStack stack = player.getItemInHand(hand);
            boolean paintGun = GameManager.isPaintGun(stack)
                    && GameManager.canUsePaintGun(player);
            // PASS lets vanilla run the held paint gun's own use.
            return paintGun ? InteractionResult.PASS : InteractionResult.FAIL;
        });
    }

    private static InteractionResult denyIfLocked(Player player) {
        return GameManager.isRoundInteractionLocked(player)
                ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    /**
     * For block and entity targets, PASS would let the targeted interaction itself go ahead, so
     * the paint gun's use is called directly and its result returned instead.
     */
    private static InteractionResult handleTargetedUse(Player player, Level level,
            InteractionHand hand) {
        if (!GameManager.isRoundInteractionLocked(player)) return InteractionResult.PASS;
        if (!GameManager.isPaintGun(player.getItemInHand(hand))
                || !GameManager.canUsePaintGun(player)) {
            return InteractionResult.FAIL;
        }
        return CamoCraft.PAINT_GUN.use(level, player, hand);
    }
}
