// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, the scoreboard and the tick count.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private int tickCount;

    /** Host-facing: a server with an empty flat overworld. */
    public MinecraftServer() {
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    /**
     * Host-facing: one server tick's world work. Advances the tick count, then ticks every
     * entity of the level once; the host fires START/END_SERVER_TICK around it.
     */
    public void tickLevels() {
        tickCount++;
        overworld.tick();
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** The level of that dimension, or null; only the overworld exists. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }
}
