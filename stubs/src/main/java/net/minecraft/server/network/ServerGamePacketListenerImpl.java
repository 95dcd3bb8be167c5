// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Vanilla packets (only sounds, here) reach no client in this stand-in: each is printed as `Sound ID -> player`. */
    public void send(Packet<?> packet) {
        Object sound = packet instanceof ClientboundSoundEntityPacket p ? p.sound().value().location()
                : packet instanceof ClientboundSoundPacket p ? p.sound().value().location() : packet;
        System.out.println("Sound " + sound + " -> " + player.getScoreboardName());
    }
}
