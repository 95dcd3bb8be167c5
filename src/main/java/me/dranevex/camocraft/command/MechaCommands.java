/*
 * Registers the operator-only chat commands that drive a round: setting or resetting the play
 * area, starting a classic or block-mode round with optional timings, stopping it, and queuing the
 * next hunter. Every handler resolves the issuing player, looks up the server's GameManager and
 * returns that manager's int result as the command result, so game state is held by the manager
 * and not by this class. Two extra test commands are added only when the loader reports a
 * development environment.
 */
package me.dranevex.camocraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.RoundMode;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class MechaCommands {
    /**
     * Private so the class is never instantiated; it is used only through its static methods.
     */
    private MechaCommands() {
    }

    /**
     * Called with the server's dispatcher; each literal registered below becomes a top-level
     * command gated to the gamemaster permission level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("map")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("radius", IntegerArgumentType.integer(8, 5000))
                        .executes(ctx -> {
                            // getPlayerOrException throws a CommandSyntaxException when the source
                            // is not a player, such as the server console, so the map is only ever
                            // changed on behalf of a player.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Brigadier has already rejected values outside 8 to 5000, so the
                            // manager only receives radii in that range.
                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                            return GameManager.get(ctx.getSource().getServer()).setMap(player, radius);
                        }))
                .then(Commands.literal("reset")
                        .executes(ctx -> {
                            // The reset literal sits beside the integer argument, so "map reset"
                            // and "map 64" are separate branches.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            return GameManager.get(ctx.getSource().getServer()).resetMap(player);
                        })));

        // Each argument level is optional from left to right: no arguments uses 60 hide, 180
        // search and 20 review seconds; "start 90" keeps 180 and 20; "start 90 300" keeps review
        // at 20. A later argument can only be given together with every earlier one. Hide time
        // ranges from 5 to 3600, search time from 10 to 7200 and review time from 1 to 3600.
        dispatcher.register(Commands.literal("start")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> start(ctx.getSource(), 60, 180, 20, RoundMode.CLASSIC))
                .then(Commands.argument("hidetime", IntegerArgumentType.integer(5, 60 * 60))
                        .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "hidetime"), 180, 20, RoundMode.CLASSIC))
                        .then(Commands.argument("searchtime", IntegerArgumentType.integer(10, 2 * 60 * 60))
                                .executes(ctx -> start(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "hidetime"),
                                        IntegerArgumentType.getInteger(ctx, "searchtime"),
                                        20,
                                        RoundMode.CLASSIC))
                                .then(Commands.argument("reviewtime", IntegerArgumentType.integer(1, 60 * 60))
                                        .executes(ctx -> start(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "hidetime"),
                                                IntegerArgumentType.getInteger(ctx, "searchtime"),
                                                IntegerArgumentType.getInteger(ctx, "reviewtime"),
                                                RoundMode.CLASSIC))))));

        // Same tree, defaults and ranges as start, differing only in passing RoundMode.BLOCK; a
        // change to one tree's bounds or defaults needs the same change in the other.
        dispatcher.register(Commands.literal("startblock")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> start(ctx.getSource(), 60, 180, 20, RoundMode.BLOCK))
                .then(Commands.argument("hidetime", IntegerArgumentType.integer(5, 60 * 60))
                        .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "hidetime"), 180, 20, RoundMode.BLOCK))
                        .then(Commands.argument("searchtime", IntegerArgumentType.integer(10, 2 * 60 * 60))
                                .executes(ctx -> start(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "hidetime"),
                                        IntegerArgumentType.getInteger(ctx, "searchtime"),
                                        20,
                                        RoundMode.BLOCK))
                                .then(Commands.argument("reviewtime", IntegerArgumentType.integer(1, 60 * 60))
                                        .executes(ctx -> start(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "hidetime"),
                                                IntegerArgumentType.getInteger(ctx, "searchtime"),
                                                IntegerArgumentType.getInteger(ctx, "reviewtime"),
                                                RoundMode.BLOCK))))));

        dispatcher.register(Commands.literal("stop")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> {
                    // Whether a round is actually running is for stopRound to decide; this handler
                    // only supplies the issuing player.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    return GameManager.get(ctx.getSource().getServer()).stopRound(player);
                }));

        // EntityArgument.player() resolves to exactly one online player and fails the command
        // otherwise; both the issuer and the chosen target are passed to queueNextHunter.
        dispatcher.register(Commands.literal("hunter")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer executor = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            return GameManager.get(ctx.getSource().getServer()).queueNextHunter(executor, target);
                        })));

        // The test commands exist only in a development environment and are never registered on a
        // normal server.
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            registerDevelopmentTest(dispatcher, "test", RoundMode.CLASSIC);
            registerDevelopmentTest(dispatcher, "testblock", RoundMode.BLOCK);
        }
    }

    /**
     * Builds "<command> hunter|hider <hidetime> <searchtime>", where the chosen literal becomes
     * the hunter flag (true for hunter). Unlike the start trees, both times are required, there is
     * no review time, and either may be as low as 1 second.
     */
    private static void registerDevelopmentTest(
            CommandDispatcher<CommandSourceStack> dispatcher,
            String command,
            RoundMode mode
    ) {
        dispatcher.register(Commands.literal(command)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("hunter")
                        .then(Commands.argument("hidetime", IntegerArgumentType.integer(1, 60 * 60))
                                .then(Commands.argument("searchtime", IntegerArgumentType.integer(1, 2 * 60 * 60))
                                        .executes(ctx -> startDevelopmentTest(
                                                ctx.getSource(),
                                                true,
                                                IntegerArgumentType.getInteger(ctx, "hidetime"),
                                                IntegerArgumentType.getInteger(ctx, "searchtime"),
                                                mode)))))
                .then(Commands.literal("hider")
                        .then(Commands.argument("hidetime", IntegerArgumentType.integer(1, 60 * 60))
                                .then(Commands.argument("searchtime", IntegerArgumentType.integer(1, 2 * 60 * 60))
                                        .executes(ctx -> startDevelopmentTest(
                                                ctx.getSource(),
                                                false,
                                                IntegerArgumentType.getInteger(ctx, "hidetime"),
                                                IntegerArgumentType.getInteger(ctx, "searchtime"),
                                                mode))))));
    }

    /**
     * Shared by every start and startblock branch; the callers fill in the defaults, so this
     * method only resolves the player and forwards the values unchanged.
     */
    private static int start(CommandSourceStack source, int hideSeconds, int searchSeconds, int reviewSeconds, RoundMode mode) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        return GameManager.get(source.getServer()).startRound(
                player,
                hideSeconds,
                searchSeconds,
                reviewSeconds,
                mode
        );
    }

    /**
     * Test counterpart of start; it resolves the issuing player and forwards the hunter flag
     * chosen by the literal along with both times and the mode.
     */
    private static int startDevelopmentTest(
            CommandSourceStack source,
            boolean hunter,
            int hideSeconds,
            int searchSeconds,
            RoundMode mode
    ) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        return GameManager.get(source.getServer()).startDevelopmentTestRound(
                player,
                hunter,
                hideSeconds,
                searchSeconds,
                mode
        );
    }
}
