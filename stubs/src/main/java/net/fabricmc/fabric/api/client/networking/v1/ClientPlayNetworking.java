// Stand-in for Fabric API's ClientPlayNetworking: client-side receivers and sending to the server, over HostNetwork.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Returns false, keeping the first receiver, if the type already has one. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return HostNetwork.registerClientReceiver(type,
                payload -> handler.receive((T) payload, () -> Minecraft.getInstance()));
    }

    /** True when the client is connected and the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return HostNetwork.canSendToServer(type);
    }

    /** Encodes the payload with its serverbound codec; the server receives it on its next tick. */
    public static void send(CustomPacketPayload payload) {
        HostNetwork.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
