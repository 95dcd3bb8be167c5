/*
 * Runs CamoCraft's commands through the Play harness and checks several things. Omitted /start and
 * /startblock arguments take their defaults, given in seconds and turned into ticks. Values out of
 * range are refused by the argument parser, so no round starts and the border is not changed.
 * Every command needs permission level two, and a console source with no player fails.
 */
package me.dranevex.camocraft.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.game.Play;
import me.dranevex.camocraft.net.MechaPayloads.GameStateS2C;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;

/** The command tree CamoCraft registers through CommandRegistrationCallback, typed at the console. */
class CommandTreeTest {

    @Test
    void eachOmittedStartArgumentTakesItsDefault() {
        Play play = new Play("Alice", "Bob");
        // hide, search and review ticks, for /start and /startblock with 0 to 3 arguments
        List<String> arguments = List.of("", " 7", " 7 11", " 7 11 3", " 3600 7200 3600");
        // Seconds become ticks at 20 per second, so 7 becomes 140, 11 becomes 220 and 3 becomes
        // 60. The defaults are 1200, 3600 and 400 ticks, and the maximums 3600, 7200 and 3600
        // seconds give 72000, 144000 and 72000 ticks.
        List<List<Integer>> ticks = List.of(List.of(1200, 3600, 400), List.of(140, 3600, 400),
                List.of(140, 220, 400), List.of(140, 220, 60), List.of(72000, 144000, 72000));
        for (String command : List.of("start", "startblock")) {
            for (int i = 0; i < arguments.size(); i++) {
                String line = "/" + command + arguments.get(i);
                play.run("Alice " + line);
                GameStateS2C state = play.last("Bob", GameStateS2C.class);
                // A started round enters SELECTING. /startblock differs from /start only in
                // roundMode 1.
                assertEquals(GamePhase.SELECTING.ordinal(), state.phase(), line);
                assertEquals(ticks.get(i), List.of(state.hideTicksTotal(), state.searchTicksTotal(),
                        state.roundEndTicksTotal()), line);
                assertEquals(command.equals("start") ? 0 : 1, state.roundMode(), line);
                // /stop ends each round so the next start line begins from a stopped game.
                play.run("Alice /stop");
            }
        }
    }

    @Test
    void argumentsOutOfBoundsAreRefusedBeforeTheHandler() {
        Play play = new Play("Alice", "Bob");
        for (String command : List.of("start", "startblock")) {
            // These values sit just outside the accepted ranges: hide 5 to 3600, search 10 to
            // 7200, review 1 to 3600. "x" is not a number.
            for (String arguments : List.of("4", "3601", "5 9", "5 7201", "5 10 0", "5 10 3601", "x")) {
                String line = "Alice /" + command + " " + arguments;
                String printed = play.run(line);
                assertTrue(printed.contains("[Alice] Invalid"), line + ": " + printed);
                assertEquals(GamePhase.IDLE, play.phase(), line);
            }
        }
        // Radii outside 8 to 5000 are refused, and the world border keeps its size of 100.
        for (String radius : List.of("7", "5001")) {
            String printed = play.run("Alice /map " + radius);
            assertTrue(printed.contains("[Alice] Invalid"), printed);
            assertFalse(printed.contains("Map configured"), printed);
            assertEquals(100.0, play.server().overworld().getWorldBorder().getSize());
        }
        assertTrue(play.run("Alice /map 8").contains("[Alice] Map configured. Radius: 8 blocks."));
        assertTrue(play.run("Alice /map 5000").contains("[Alice] Map configured. Radius: 5000 blocks."));
        // An unknown name reports no player found and queues no hunter.
        String printed = play.run("Alice /hunter Nobody");
        assertTrue(printed.contains("[Alice] No player was found: Nobody"), printed);
        assertFalse(printed.contains("hunter next round"), printed);
    }

    @Test
    void everyCommandNeedsPermissionLevelTwo() {
        Play play = new Play("Alice", "Bob");
        // The development rounds are registered too, so they are held to the same level.
        System.setProperty("fabric.development", "true");
        CommandDispatcher<CommandSourceStack> dispatcher;
        try {
            dispatcher = registered();
        } finally {
            System.clearProperty("fabric.development");
        }
        // A level-one source that has a player still gets a permission error for every line, and
        // nothing in the game changes.
        CommandSourceStack levelOne = new CommandSourceStack(play.server(), play.player("Alice"), 1);
        for (String line : List.of("map 50", "map reset", "start", "startblock 5 10 1", "stop", "hunter Bob",
                "test hunter 1 2", "testblock hider 1 2")) {
            CommandSyntaxException e = assertThrows(CommandSyntaxException.class,
                    () -> dispatcher.execute(line, levelOne), line);
            assertTrue(e.getMessage().contains("permission"), line + ": " + e.getMessage());
        }
        assertEquals(GamePhase.IDLE, play.phase());
        assertEquals(100.0, play.server().overworld().getWorldBorder().getSize());
    }

    @Test
    void aCommandFromTheConsoleWithoutAPlayerFails() {
        Play play = new Play("Alice", "Bob");
        CommandDispatcher<CommandSourceStack> dispatcher = registered();
        // The console has level two but no player entity, so each command throws, and the phase
        // and border stay as they were.
        CommandSourceStack console = new CommandSourceStack(play.server(), null, 2);
        for (String line : List.of("map 20", "map reset", "start", "startblock 5 10 1", "stop", "hunter Bob")) {
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(line, console), line);
        }
        assertEquals(GamePhase.IDLE, play.phase());
        assertEquals(100.0, play.server().overworld().getWorldBorder().getSize());
        // The queue is untouched: a round started now picks at random.
        assertFalse(play.run("Alice /start").contains("hunter this round"));
    }

    /** A dispatcher filled as the host fills it, by firing the registration event. */
    private static CommandDispatcher<CommandSourceStack> registered() {
        // A fresh dispatcher is filled only by the listeners on CommandRegistrationCallback. The
        // build context and environment are passed as null.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        return dispatcher;
    }
}
