// Stand-in for Minecraft's ServerPlayer: a connected player on the server, driven by the host.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private Input lastClientInput = Input.EMPTY;

    /**
     * A survival player in the overworld at 0.5, FLOOR_Y, 0.5, with the offline-mode UUID of
     * the name. It joins the level when the player list adds it.
     */
    public ServerPlayer(MinecraftServer server, String name) {
        super(server.overworld(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.connection = new ServerGamePacketListenerImpl(this);
        setPos(0.5D, Level.FLOOR_Y, 0.5D);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** False when the player already was in that mode. */
    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Printed as "[NAME] text". */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getScoreboardName() + "] " + message.getString());
    }

    /** The action-bar line, printed as "[NAME] (overlay) text". */
    public void sendOverlayMessage(Component message) {
        System.out.println("[" + getScoreboardName() + "] (overlay) " + message.getString());
    }

    /**
     * Moves the player and sets its look. There is one level, so a teleport to another is
     * refused with false.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives,
            float yRot, float xRot, boolean resetCamera) {
        if (level != level()) {
            return false;
        }
        teleportTo(x, y, z);
        absSnapRotationTo(yRot, xRot);
        return true;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** Host-facing, in place of the client's input packet: the keys held, sneak included. */
    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
        setShiftKeyDown(input.shift());
    }

    /** Nothing here reads the movement back, so it is not kept. */
    public void setKnownMovement(Vec3 movement) {
    }
}
