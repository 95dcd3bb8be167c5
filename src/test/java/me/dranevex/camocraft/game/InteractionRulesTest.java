/*
 * Checks the round's guards by calling the Fabric damage and block-break event invokers directly
 * and by driving attacks and item use through a Play session. The same checks run before a round,
 * during it and after /stop, so the test expects the guards to switch on with /start and off again
 * with /stop.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;

/** Job 9: during a round players take no damage, break no blocks and attack only with the gun. */
class InteractionRulesTest {

    /** Damage to Alice, damage to a mannequin, Alice breaking the block below her. */
    private static List<Boolean> allowed(Play play) {
        // Alice, the first to join, stands at 0.5 64 0.5, so this is the block under her feet.
        BlockPos below = new BlockPos(0, 63, 0);
        return List.of(
                ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(play.player("Alice"), new DamageSource(), 4.0F),
                ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(
                        new Mannequin(EntityType.MANNEQUIN, play.server().overworld()), new DamageSource(), 4.0F),
                PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(play.server().overworld(), play.player("Alice"),
                        below, play.server().overworld().getBlockState(below), null));
    }

    @Test
    void duringARoundPlayersAreNotHurtBreakNothingAndAttackOnlyWithTheGun() {
        Play play = new Play("Alice", "Bob");
        assertEquals(List.of(true, true, true), allowed(play));
        assertTrue(play.run("Alice attack Bob").contains("Alice attacks Bob: PASS"));

        play.run("Alice /hunter Bob", "Alice /start 5 10 1");
        // The mannequin still takes damage, so only damage to the player is refused.
        assertEquals(List.of(false, true, false), allowed(play));
        assertTrue(play.run("Alice attack Bob").contains("Alice attacks Bob: FAIL"));

        play.until(GamePhase.SEEKING);
        assertTrue(play.run("Alice attack Bob").contains("Alice attacks Bob: FAIL"));
        // Alice is a hider, since /hunter Bob made Bob the hunter, and her empty-handed use is
        // refused too.
        assertTrue(play.run("Alice use").contains("Alice uses empty: FAIL"));
        play.run("Bob /stop");
        assertEquals(List.of(true, true, true), allowed(play));
    }
}
