package me.dranevex.camocraft.game;

import java.util.ArrayList;
import java.util.List;

import host.ConsoleSession;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A console session for the tests, which also keeps the payloads kept for players during the
 * last {@link #run} or {@link #until} (the console itself keeps those of one line only).
 */
public final class Play {
    public final ConsoleSession session;
    private final List<HostNetwork.Unsent> sent = new ArrayList<>();

    /** Each name joins in order; the first one then types /map 50 where it stands (0.5 64 0.5). */
    public Play(String... names) {
        HostNetwork.detachClient();
        session = new ConsoleSession();
        for (String name : names) {
            run("join " + name);
        }
        if (names.length > 0) {
            run(names[0] + " /map 50");
        }
    }

    public String run(String... lines) {
        sent.clear();
        StringBuilder printed = new StringBuilder();
        for (String line : lines) {
            printed.append(session.run(line));
            sent.addAll(HostNetwork.unsent());
        }
        return printed.toString();
    }

    /** Ticks one at a time until the round is in the phase; fails after 5000 ticks. */
    public String until(GamePhase phase) {
        sent.clear();
        StringBuilder printed = new StringBuilder();
        for (int i = 0; phase() != phase; i++) {
            if (i == 5000) {
                throw new AssertionError("Still " + phase() + " after 5000 ticks, waiting for " + phase);
            }
            printed.append(session.run("tick 1"));
            sent.addAll(HostNetwork.unsent());
        }
        return printed.toString();
    }

    /** /hunter HUNTER, then the start line typed by the first player, then ticks to the phase. */
    public String start(String first, String hunter, String startLine, GamePhase phase) {
        String printed = run(first + " /hunter " + hunter, first + " " + startLine);
        return printed + until(phase);
    }

    /**
     * The player becomes the one with the client, sends the payloads, and the next tick delivers
     * them to the receivers CamoCraft registered.
     */
    public String send(String name, CustomPacketPayload... payloads) {
        HostNetwork.attachClient(player(name));
        for (CustomPacketPayload payload : payloads) {
            HostNetwork.sendToServer(payload);
        }
        return run("tick 1");
    }

    public <T> List<T> sent(String player, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (HostNetwork.Unsent unsent : sent) {
            if (unsent.playerName().equals(player) && type.isInstance(unsent.payload())) {
                found.add(type.cast(unsent.payload()));
            }
        }
        return found;
    }

    /** The last payload of the type kept for the player, or null. */
    public <T> T last(String player, Class<T> type) {
        List<T> found = sent(player, type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The points of the named hider in the last PointsS2C the observer was sent. */
    public int points(String observer, String hider) {
        return last(observer, MechaPayloads.PointsS2C.class).entries().stream()
                .filter(e -> e.name().equals(hider)).findFirst().orElseThrow().points();
    }

    public MinecraftServer server() {
        return session.console.server();
    }

    public ServerPlayer player(String name) {
        return server().getPlayerList().getPlayerByName(name);
    }

    public GamePhase phase() {
        return GameManager.get(server()).getPhase();
    }
}
