// Stand-in for Fabric API's ServerPlayNetworking: server-side receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Returns false, keeping the first receiver, if the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return HostNetwork.registerServerReceiver(type, handler);
    }

    /** Encodes the payload with its clientbound codec; it reaches the player's client on the client's tick. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        HostNetwork.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The server, and the player whose connection the payload came in on. */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
