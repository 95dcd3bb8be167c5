/*
 * Drives rounds through console commands and checks the chat lines, world border, game modes,
 * positions and GameStateS2C payloads that follow. /map must come before /start, a /hunter choice
 * applies to the next /start, and the end of a round restores each player's own game mode.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.net.MechaPayloads.GameStateS2C;
import me.dranevex.camocraft.net.MechaPayloads.HunterAmmoS2C;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/** Jobs 1 to 4: the map, a whole round, the hunter queue and /stop, the development rounds. */
class RoundTest {

    @Test
    void mapCentresTheBorderOnThePlayerAndResetRemovesIt() {
        Play play = new Play("Alice", "Bob");
        // Alice moves off centre first, so the border can be seen to centre on her.
        String printed = play.run("Alice tp 10.5 64 -3.5", "Alice /map 20");
        assertTrue(printed.contains("[Bob] Map configured. Radius: 20 blocks."), printed);
        WorldBorder border = play.server().overworld().getWorldBorder();
        // Radius 20 gives size 40, the border's full width.
        assertEquals(List.of(10.5, -3.5, 40.0), List.of(border.getCenterX(), border.getCenterZ(), border.getSize()));
        assertEquals(10.5, play.last("Bob", GameStateS2C.class).centerX());

        printed = play.run("Alice /map reset");
        assertTrue(printed.contains("[Bob] Map reset and world border removed."), printed);
        // The reset puts back vanilla's default border: centre 0 0, size 5.9999968E7.
        assertEquals(List.of(0.0, 0.0, 5.9999968E7), List.of(border.getCenterX(), border.getCenterZ(), border.getSize()));
        assertTrue(play.run("Alice /start").contains("[Alice] Configure the map first: /map <radius>"));
        assertEquals(GamePhase.IDLE, play.phase());
    }

    @Test
    void startIsRefusedBeforeTheMapWithOnePlayerAndWhileARoundRuns() {
        // With no names, no one types /map in the constructor, so the map checks come first.
        Play play = new Play();
        play.run("join Alice");
        assertTrue(play.run("Alice /startblock").contains("[Alice] Configure the map first: /map <radius>"));
        play.run("Alice /map 50");
        assertTrue(play.run("Alice /start").contains("[Alice] At least two players are required to start a round."));
        assertEquals(GamePhase.IDLE, play.phase());
        play.run("join Bob");
        assertTrue(play.run("Alice /start 5 10 1").contains("[Bob] Round starting. Selecting the hunter..."));
        String printed = play.run("Alice /startblock");
        assertTrue(printed.contains("[Alice] A round is already running. Use /stop first."), printed);
        // The refused /startblock leaves neither player in block mode.
        assertFalse(GameManager.isBlockModeHider(play.player("Alice")) || GameManager.isBlockModeHider(play.player("Bob")));
        assertEquals(GamePhase.SELECTING, play.phase());
    }

    @Test
    void aRoundRunsEveryPhaseAndRestoresThePlayers() {
        Play play = new Play("Alice", "Bob");
        ServerPlayer alice = play.player("Alice");
        ServerPlayer bob = play.player("Bob");
        // Bob in creative shows that the restore brings back each player's own mode, not survival.
        bob.setGameMode(GameType.CREATIVE);
        List<Integer> phases = new ArrayList<>();

        // Bob moves off centre; the start is expected to bring him back to 0.5 64 0.5 and set both
        // players to adventure.
        String printed = play.run("Bob tp 20.5 64 20.5", "Alice /hunter Bob", "Alice /start 5 10 1");
        phases(play, phases);
        assertEquals(List.of(GameType.ADVENTURE, GameType.ADVENTURE), List.of(alice.gameMode(), bob.gameMode()));
        assertEquals(new Vec3(0.5, 64, 0.5), bob.position());

        printed = play.until(GamePhase.SEEKING);
        phases(play, phases);
        assertTrue(printed.contains("[Alice] Bob is the HUNTER!"), printed);
        assertTrue(printed.contains("[Alice] The HUNTER has been released! Search time: 10 seconds."), printed);
        assertTrue(bob.getInventory().getSelectedItem().is(CamoCraft.PAINT_GUN));
        assertEquals(5, play.last("Bob", HunterAmmoS2C.class).ammo());

        // The restore at IDLE is expected to leave Alice here, 3.5 64 7.5 facing yaw 90, where she
        // stood when the hiders won, not at her later tp during ENDED.
        play.run("Alice tp 3.5 64 7.5 90 0");
        printed = play.until(GamePhase.ENDED);
        phases(play, phases);
        assertTrue(printed.contains("[Bob] THE HIDERS WIN!"), printed);
        assertTrue(printed.contains("[Bob] Survivors: Alice"), printed);
        GameStateS2C ended = play.last("Bob", GameStateS2C.class);
        // Winner 2 goes with the hiders' win announced above.
        assertEquals(List.of(2, List.of("Alice")), List.of(ended.winner(), ended.survivors()));
        assertEquals(List.of(GameType.SPECTATOR, GameType.SPECTATOR), List.of(alice.gameMode(), bob.gameMode()));
        assertFalse(bob.getInventory().getSelectedItem().is(CamoCraft.PAINT_GUN));

        play.run("Alice tp 30 80 30");
        play.until(GamePhase.IDLE);
        phases(play, phases);
        // Every phase Bob was told of, once each in order, ending at 0 for IDLE.
        assertEquals(List.of(1, 2, 3, 4, 5, 0), phases);
        assertEquals(List.of(GameType.SURVIVAL, GameType.CREATIVE), List.of(alice.gameMode(), bob.gameMode()));
        assertEquals(new Vec3(3.5, 64, 7.5), alice.position());
        assertEquals(90.0F, alice.getYRot());
    }

    /** Adds the phases of the game states Bob was sent, each change once. */
    private static void phases(Play play, List<Integer> phases) {
        // The list is shared across calls, so its last entry carries over and a phase already
        // added by an earlier call is not added again.
        for (GameStateS2C state : play.sent("Bob", GameStateS2C.class)) {
            if (phases.isEmpty() || phases.get(phases.size() - 1) != state.phase()) {
                phases.add(state.phase());
            }
        }
    }

    @Test
    void aQueuedHunterIsChosenAtTheNextStartOnlyAndStopEndsTheRound() {
        Play play = new Play("Alice", "Bob", "Cara");
        assertTrue(play.run("Alice /hunter Cara").contains("[Alice] Cara will be the hunter next round."));
        // The queued Cara is named at /start and announced when the countdown begins.
        assertTrue(play.run("Alice /start 5 10 1").contains("[Alice] Cara is the hunter this round."));
        assertTrue(play.until(GamePhase.COUNTDOWN).contains("[Bob] Cara is the HUNTER!"));

        String printed = play.run("Alice /stop");
        assertTrue(printed.contains("[Cara] The round was stopped."), printed);
        assertEquals(GamePhase.IDLE, play.phase());
        assertEquals(GameType.SURVIVAL, play.player("Cara").gameMode());
        assertTrue(play.run("Alice /stop").contains("[Alice] No round is running."));
        // The round used up the queue, so the next start names no hunter.
        assertFalse(play.run("Alice /start 5 10 1").contains("hunter this round"));
    }

    @Test
    void anUnconfirmedQueuedHunterCarriesOverAndAnAbsentOneIsDropped() {
        Play play = new Play("Alice", "Bob", "Cara");
        // Stopped after 5 ticks, before Cara was confirmed, so the queue carries over to the next
        // start.
        play.run("Alice /hunter Cara", "Alice /start 5 10 1", "tick 5", "Alice /stop");
        assertTrue(play.run("Alice /start 5 10 1").contains("[Alice] Cara is the hunter this round."));

        // Once Cara has left, the queued name is dropped and the hunter is picked at random.
        play.run("Alice /stop", "leave Cara");
        String printed = play.run("Alice /start 5 10 1");
        assertTrue(printed.contains("[Alice] Cara is not in the game, so the hunter is picked at random."), printed);
    }

    @Test
    void developmentRoundsExistOnlyInDevelopmentAndNeedOnePlayer() {
        Play plain = new Play("Alice");
        assertTrue(plain.run("Alice /test hunter 1 1").contains("[Alice] Unknown command: /test"));
        assertTrue(plain.run("Alice /testblock hider 1 1").contains("[Alice] Unknown command: /testblock"));

        // The /test commands exist only if fabric.development is set while the session is created,
        // so clearing it right after the constructor does not remove them.
        System.setProperty("fabric.development", "true");
        Play play;
        try {
            play = new Play("Alice");
        } finally {
            System.clearProperty("fabric.development");
        }
        // A first number of 0 is refused, while 1 1 is accepted below.
        assertTrue(play.run("Alice /test hunter 0 1").contains("[Alice] Invalid"));
        assertTrue(play.run("Alice /testblock hider 1 1").contains("[Alice] Development test started as HIDER."));
        assertTrue(GameManager.isBlockModeHider(play.player("Alice")));
        // As the lone hider Alice wins and the round returns to IDLE; as the lone hunter below,
        // she wins for the hunters.
        String printed = play.until(GamePhase.IDLE);
        assertTrue(printed.contains("[Alice] THE HIDERS WIN!"), printed);

        assertTrue(play.run("Alice /test hunter 1 1").contains("[Alice] Development test started as HUNTER."));
        printed = play.until(GamePhase.IDLE);
        assertTrue(printed.contains("[Alice] THE HUNTERS WIN!"), printed);
    }
}
