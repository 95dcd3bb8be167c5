// Stand-in for Minecraft's ClientPacketListener: the client's connection to the console's server.
package net.minecraft.client.multiplayer;

import java.util.UUID;

public class ClientPacketListener {
    private final UUID localPlayer;

    public ClientPacketListener(UUID localPlayer) {
        this.localPlayer = localPlayer;
    }

    /** The UUID the client is connected as. */
    public UUID localPlayer() {
        return localPlayer;
    }
}
