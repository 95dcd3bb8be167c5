/*
 * Checks which player actions the client blocks during a round. The client's rules are registered
 * once on Fabric's static player events. Each test then sets a round state and fires the five
 * callbacks with a player, comparing the verdicts. PASS lets the action continue, FAIL cancels it,
 * and SUCCESS consumes it.
 */
package me.dranevex.camocraft.client;

import static me.dranevex.camocraft.client.ClientTestSupport.*;
import static me.dranevex.camocraft.game.GamePhase.*;
import static net.minecraft.world.InteractionResult.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoundInteractionRulesClientTest {
    private static final UUID HUNTER = UUID.randomUUID();
    private static final List<UUID> ALL = List.of(SELF, HUNTER);
    private LocalPlayer self;

    /**
     * Listeners stay on the static events for the whole class, so one registration serves every
     * test.
     */
    @BeforeAll
    static void register() {
        RoundInteractionRulesClient.register();
    }

    @BeforeEach
    void setUp() {
        self = freshClient();
    }

    /** The verdicts for attack block, attack entity, use block, use entity and use item, in that order. */
    private static List<InteractionResult> verdicts(Player player) {
        // World, entity and hit-result arguments are null. The verdicts depend only on the player
        // passed in, the held item and the round state set beforehand.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        return List.of(
                AttackBlockCallback.EVENT.invoker().interact(player, null, hand, new BlockPos(0, 64, 0), Direction.UP),
                AttackEntityCallback.EVENT.invoker().interact(player, null, hand, player, null),
                UseBlockCallback.EVENT.invoker().interact(player, null, hand, null),
                UseEntityCallback.EVENT.invoker().interact(player, null, hand, player, null),
                UseItemCallback.EVENT.invoker().interact(player, null, hand));
    }

    @Test
    void onlyTheLocalParticipantOutsideIdleIsLocked() {
        List<InteractionResult> allPass = List.of(PASS, PASS, PASS, PASS, PASS);
        List<InteractionResult> allFail = List.of(FAIL, FAIL, FAIL, FAIL, FAIL);
        // In IDLE nothing is locked. In a HIDING round where SELF is not among the participants,
        // nothing is locked either.
        round(IDLE, List.of(), ALL);
        assertEquals(allPass, verdicts(self));
        round(HIDING, List.of(HUNTER), List.of(HUNTER));
        assertEquals(allPass, verdicts(self));

        // Once SELF is a participant, every action fails. Another player in the same round still
        // passes everything, because only the local player is checked. ENDED keeps the lock.
        round(HIDING, List.of(HUNTER), ALL);
        assertEquals(allFail, verdicts(self));
        assertEquals(allPass, verdicts(new AbstractClientPlayer(null, HUNTER, "Hunter")));
        round(ENDED, List.of(HUNTER), ALL);
        assertEquals(allFail, verdicts(self));
    }

    @Test
    void lockedPlayerMayOnlyUseThePaintGunAsSeekingHunter() {
        // A seeking hunter with an empty hand is locked like any participant.
        round(SEEKING, List.of(SELF), ALL);
        assertEquals(List.of(FAIL, FAIL, FAIL, FAIL, FAIL), verdicts(self));

        // With the paint gun selected, attacking an entity succeeds, but the shooting actions
        // still fail because there is no ammo.
        self.getInventory().setSelectedItem(new ItemStack(CamoCraft.PAINT_GUN));
        // Melee needs no ammo; shooting does.
        assertEquals(List.of(FAIL, SUCCESS, FAIL, FAIL, FAIL), verdicts(self));
        // After ammo arrives through HunterAmmoS2C, using a block or entity succeeds and using the
        // item passes. Attacking a block still fails.
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(2, 0));
        assertEquals(List.of(FAIL, SUCCESS, SUCCESS, SUCCESS, PASS), verdicts(self));

        // The same gun and ammo unlock nothing while hiding, or when SELF is a hider during
        // SEEKING.
        round(HIDING, List.of(SELF), ALL);
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(2, 0));
        assertEquals(List.of(FAIL, FAIL, FAIL, FAIL, FAIL), verdicts(self));

        round(SEEKING, List.of(HUNTER), ALL);
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(2, 0));
        assertEquals(List.of(FAIL, FAIL, FAIL, FAIL, FAIL), verdicts(self));
    }
}
