/*
 * Tests how a round reacts to the console lines join and leave. A mid-round joiner is kept out of
 * the participants, while a leave can stop the round, end it for the hunters or replace a queued
 * hunter, depending on the phase and the leaver's role.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.net.MechaPayloads.GameStateS2C;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Job 8: players who join or leave during a round. Bob hunts. */
class PlayersComingAndGoingTest {

    @Test
    void aLateJoinerWatchesAsASpectatorAndIsRestoredAtTheEnd() {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Bob", "/start 5 10 1", GamePhase.HIDING);
        // Cara joins during HIDING; the test expects spectator mode and her UUID absent from the
        // participants she is sent.
        play.run("join Cara");
        ServerPlayer cara = play.player("Cara");
        assertEquals(GameType.SPECTATOR, cara.gameMode());
        assertFalse(play.last("Cara", GameStateS2C.class).participants().contains(cara.getUUID()));

        // Moving her away shows that the restore at IDLE puts her back at 0.5 64 0.5 in survival.
        play.run("Cara tp 20 80 20");
        play.until(GamePhase.IDLE);
        assertEquals(GameType.SURVIVAL, cara.gameMode());
        assertEquals(new Vec3(0.5, 64, 0.5), cara.position());
    }

    @Test
    void aLeaveThatLeavesTooFewPlayersOrNoHunterStopsTheRound() {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Bob", "/start 5 10 1", GamePhase.SEEKING);
        // Alice leaving leaves Bob alone, below the two players a round needs.
        String printed = play.run("leave Alice");
        assertTrue(printed.contains("[Bob] Too few players remain. The round has been stopped."), printed);
        assertEquals(GamePhase.IDLE, play.phase());
        assertEquals(GameType.SURVIVAL, play.player("Bob").gameMode());
        assertFalse(play.player("Bob").getInventory().getSelectedItem().is(CamoCraft.PAINT_GUN));

        play = new Play("Alice", "Bob", "Cara");
        play.start("Alice", "Bob", "/start 5 10 1", GamePhase.HIDING);
        // Bob was the only hunter; the round stops even with two hiders left.
        printed = play.run("leave Bob");
        assertTrue(printed.contains("[Cara] Too few players remain. The round has been stopped."), printed);
        assertEquals(GamePhase.IDLE, play.phase());
    }

    @Test
    void theLastHiderLeavingEndsTheRoundForTheHunters() {
        Play play = new Play("Alice", "Bob", "Cara");
        play.start("Alice", "Bob", "/start 5 10 1", GamePhase.SEEKING);
        // Bob's swing captures Alice, so Cara is the last hider.
        play.run("Bob attack Alice");
        String printed = play.run("leave Cara");
        assertTrue(printed.contains("[Alice] THE HUNTERS WIN!"), printed);
        assertEquals(GamePhase.ENDED, play.phase());
    }

    @Test
    void aQueuedHunterLeavingDuringSelectionIsReplaced() {
        Play play = new Play("Alice", "Bob", "Cara");
        // Five ticks in, the round is still selecting and Cara is not yet confirmed.
        play.run("Alice /hunter Cara", "Alice /start 5 10 1", "tick 5");
        String printed = play.run("leave Cara");
        assertTrue(printed.contains("[Alice] The chosen hunter left, so the hunter is picked at random."), printed);
        printed = play.until(GamePhase.COUNTDOWN);
        // Either remaining player may be picked, so both names are accepted.
        assertTrue(printed.contains("[Alice] Alice is the HUNTER!") || printed.contains("[Alice] Bob is the HUNTER!"), printed);
    }

    @Test
    void aHiderLeavingAfterTheHunterIsConfirmedKeepsTheHold() {
        Play play = new Play("Alice", "Bob", "Cara");
        String printed = play.run("Alice /hunter Bob", "Alice /start 5 10 2");
        // Ticks until Bob is announced, at most 1000, so Cara leaves only after he is confirmed.
        for (int i = 0; i < 1000 && !printed.contains("[Alice] Bob is the HUNTER!"); i++) {
            printed = play.run("tick 1");
        }
        play.run("leave Cara");
        printed = play.run("tick 110");
        assertTrue(printed.contains("[Alice] Hide now! The hunter will be released in 5 seconds."), printed);
        assertEquals(GamePhase.HIDING, play.phase());
        GameStateS2C state = play.last("Bob", GameStateS2C.class);
        // Bob stays the only hunter and Alice a participant, so the round goes on with two
        // players.
        assertEquals(List.of(play.player("Bob").getUUID()), state.hunters());
        assertTrue(state.participants().contains(play.player("Alice").getUUID()));
    }
}
