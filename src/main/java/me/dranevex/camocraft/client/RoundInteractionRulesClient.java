/*
 * Registers Fabric interaction callbacks that refuse world interactions on the client for the
 * local player while that player is in a non-idle round. Anyone not locked this way gets PASS,
 * which leaves normal handling alone. A locked player gets FAIL, except for paint-gun actions.
 * Attacking an entity with the paint gun succeeds for a local hunter in SEEKING. Using a paint gun
 * on a block, an entity or the air is allowed only while the hunter has ammo.
 */
package me.dranevex.camocraft.client;

import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.GamePhase;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Client-side rejection of interactions not allowed to round participants. */
public final class RoundInteractionRulesClient {
    private RoundInteractionRulesClient() {}

    public static void register() {
        // Breaking or hitting blocks is always refused for a locked participant.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> denyWorldInteraction(player));
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!isLockedParticipant(player)) return InteractionResult.PASS;
            // Unlike item use, an entity attack with the paint gun checks only phase and role, not
            // ammo.
            return GameManager.isPaintGun(player.getItemInHand(hand))
                    && ClientGameState.phase == GamePhase.SEEKING
                    && ClientGameState.isSelfHunter()
                            ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> handleTargetedUse(player, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> handleTargetedUse(player, hand));
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!isLockedParticipant(player)) return InteractionResult.PASS;
            ItemStack stack = player.getItemInHand(hand);
            boolean paintGun = GameManager.isPaintGun(stack) && mayShootPaintGun();
            // PASS lets the normal item use continue for a usable paint gun.
            return paintGun ? InteractionResult.PASS : InteractionResult.FAIL;
        });
    }

    private static InteractionResult denyWorldInteraction(Player player) {
        return isLockedParticipant(player) ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    private static InteractionResult handleTargetedUse(Player player, InteractionHand hand) {
        if (!isLockedParticipant(player)) return InteractionResult.PASS;
        // Targeted block/entity use is accepted for eligible paint-gun shots; anything else
        // is refused rather than opening, interacting with, or placing anything.
        if (GameManager.isPaintGun(player.getItemInHand(hand)) && mayShootPaintGun()) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.FAIL;
    }

    private static boolean isLockedParticipant(Player player) {
        // Only LocalPlayer instances are locked, and round membership is checked for the client's
        // own player through ClientGameState.
        return player instanceof LocalPlayer && ClientGameState.phase != GamePhase.IDLE
                && ClientGameState.isSelfParticipant();
    }

    private static boolean mayShootPaintGun() {
        // hasHunterAmmo already requires SEEKING, a local hunter and ammo above zero.
        return ClientGameState.hasHunterAmmo();
    }
}
