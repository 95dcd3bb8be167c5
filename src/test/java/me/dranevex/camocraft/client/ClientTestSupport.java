package me.dranevex.camocraft.client;

import java.io.File;
import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.client.paint.PaintMode;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.net.MechaPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Set-up shared by the client tests: a fresh stand-in client with a local player, and round states. */
public final class ClientTestSupport {
    public static final UUID SELF = UUID.randomUUID();

    private ClientTestSupport() {}

    /** A new client whose local player is SELF, with all static client state reset. */
    public static LocalPlayer freshClient() {
        Minecraft minecraft = new Minecraft(new File(System.getProperty("java.io.tmpdir")));
        minecraft.player = new LocalPlayer(minecraft, null, SELF, "Self");
        ClientGameState.reset();
        ModelRotationManager.clearAll();
        PoseManager.clearAll();
        PaintMode.active = false;
        PaintMode.hiddenParts = 0;
        return minecraft.player;
    }

    /** Applies a game state as the server sends it (block mode when mode is 1). */
    public static void round(GamePhase phase, int mode, List<UUID> hunters, List<UUID> participants,
            List<UUID> frozen, List<UUID> invisible) {
        ClientGameState.applyState(new MechaPayloads.GameStateS2C(phase.ordinal(), 100, 600, 2400, 400,
                hunters, participants, frozen, invisible, 0, 64, 0, 0, List.of(), mode));
    }

    public static void round(GamePhase phase, List<UUID> hunters, List<UUID> participants) {
        round(phase, 0, hunters, participants, List.of(), List.of());
    }
}
