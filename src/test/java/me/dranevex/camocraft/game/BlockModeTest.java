/*
 * Tests freezing in block mode. Each test starts /startblock 5 10 1 and waits for HIDING. It then
 * advances ticks and reads the frozen hiders from the last GameStateS2C that Bob received. A hider
 * freezes only after 40 still ticks with a full block beneath.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.net.MechaPayloads.GameStateS2C;

import org.junit.jupiter.api.Test;

/** Job 7: a block-mode hider who stands still on a full block is frozen there. Bob hunts Alice. */
class BlockModeTest {

    private static Play hiding() {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Bob", "/startblock 5 10 1", GamePhase.HIDING);
        return play;
    }

    private static List<UUID> frozen(Play play) {
        return play.last("Bob", GameStateS2C.class).frozenHiders();
    }

    @Test
    void aHiderStillFor40TicksIsFrozenAndMovementInputUnfreezes() {
        Play play = hiding();
        List<UUID> alice = List.of(play.player("Alice").getUUID());
        // 39 still ticks are not enough, and the 40th freezes Alice. A frozen hider has gravity
        // switched off.
        play.run("tick 39");
        assertEquals(List.of(), frozen(play));
        play.run("tick 1");
        assertEquals(alice, frozen(play));
        assertTrue(play.player("Alice").isNoGravity());

        // Movement input unfreezes Alice on the next tick, and she stays unfrozen while the input
        // is held. Once the input is released, a further 40 ticks freeze her again.
        play.run("Alice input forward", "tick 1");
        assertEquals(List.of(), frozen(play));
        play.run("tick 50");
        assertEquals(List.of(), frozen(play));
        play.run("Alice input none", "tick 40");
        assertEquals(alice, frozen(play));
    }

    @Test
    void aHiderWithNothingToHoldOnToIsNotFrozen() {
        Play play = hiding();
        // Teleported into the air with nothing below, Alice is not frozen even after 60 ticks.
        // Stone placed under her feet lets her freeze 40 ticks later.
        play.run("Alice tp 0.5 70 0.5", "tick 60");
        assertEquals(List.of(), frozen(play));
        play.run("setblock 0 69 0 minecraft:stone", "tick 40");
        assertEquals(List.of(play.player("Alice").getUUID()), frozen(play));
    }
}
