// Host plumbing, not a Fabric API class: carries encoded payloads between the server and the one client the host runs.
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A payload is encoded with its direction's codec when sent and decoded when the other side
 * drains its queue: the console calls {@link #deliverToServer} on each server tick and
 * {@link #deliverToClient} on each client tick. At most one player has a client, set with
 * {@link #attachClient}; the client side (ClientPlayNetworking) uses
 * {@link #registerClientReceiver}, {@link #canSendToServer} and {@link #sendToServer}.
 * Payloads for a player with no client, or with no client receiver for the type, are printed
 * and kept in {@link #unsent()}.
 */
public final class HostNetwork {
    private record Packet(CustomPacketPayload.Type<?> type, ByteBuf bytes, UUID player, String playerName) {
    }

    /** A server-to-client payload that no client received. */
    public record Unsent(String playerName, CustomPacketPayload payload) {
    }

    private static final Map<CustomPacketPayload.Type<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new HashMap<>();
    private static final Queue<Packet> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Packet> TO_CLIENT = new ArrayDeque<>();
    private static final List<Unsent> UNSENT = new ArrayList<>();
    private static UUID clientPlayer;
    private static String clientPlayerName;

    private HostNetwork() {
    }

    /** The player at the keyboard: payloads sent to them now go to the client side. */
    public static void attachClient(ServerPlayer player) {
        clientPlayer = player.getUUID();
        clientPlayerName = player.getScoreboardName();
    }

    /** The client disconnects; payloads still queued for it, or sent by it and not yet delivered, are dropped. */
    public static void detachClient() {
        clientPlayer = null;
        clientPlayerName = null;
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    public static boolean registerServerReceiver(CustomPacketPayload.Type<?> type, ServerPlayNetworking.PlayPayloadHandler<?> handler) {
        return SERVER_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** For ClientPlayNetworking: receiver wraps the mod's handler with the client's context. */
    public static boolean registerClientReceiver(CustomPacketPayload.Type<?> type, Consumer<CustomPacketPayload> receiver) {
        return CLIENT_RECEIVERS.putIfAbsent(type, receiver) == null;
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        ByteBuf bytes = encode(PayloadTypeRegistry.clientboundPlay(), payload);
        if (player.getUUID().equals(clientPlayer)) {
            TO_CLIENT.add(new Packet(payload.type(), bytes, player.getUUID(), player.getScoreboardName()));
        } else {
            keep(player.getScoreboardName(), payload);
        }
    }

    public static boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        return clientPlayer != null && SERVER_RECEIVERS.containsKey(type);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (clientPlayer == null) {
            throw new IllegalStateException("No client is connected to send " + payload.type().id());
        }
        ByteBuf bytes = encode(PayloadTypeRegistry.serverboundPlay(), payload);
        TO_SERVER.add(new Packet(payload.type(), bytes, clientPlayer, clientPlayerName));
    }

    /** Decodes each queued client-to-server payload and calls its receiver, on the server tick. */
    public static void deliverToServer(MinecraftServer server) {
        Packet packet;
        while ((packet = TO_SERVER.poll()) != null) {
            CustomPacketPayload payload = decode(PayloadTypeRegistry.serverboundPlay(), packet);
            String line = "C2S " + path(packet.type()) + " <- " + packet.playerName();
            ServerPlayer player = server.getPlayerList().getPlayer(packet.player());
            ServerPlayNetworking.PlayPayloadHandler<?> handler = SERVER_RECEIVERS.get(packet.type());
            if (player == null || handler == null) {
                System.out.println(line + (player == null ? " (player gone)" : " (no receiver)"));
                continue;
            }
            System.out.println(line);
            receive(handler, payload, new ServerPlayNetworking.Context(server, player));
        }
    }

    /** Decodes each queued server-to-client payload and calls its receiver, on the client tick. */
    public static void deliverToClient() {
        Packet packet;
        while ((packet = TO_CLIENT.poll()) != null) {
            CustomPacketPayload payload = decode(PayloadTypeRegistry.clientboundPlay(), packet);
            Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(packet.type());
            if (receiver == null) {
                keep(packet.playerName(), payload);
                continue;
            }
            System.out.println("S2C " + path(packet.type()) + " -> " + packet.playerName());
            receiver.accept(payload);
        }
    }

    /** The payloads kept so far, oldest first; the console may read and clear it. */
    public static List<Unsent> unsent() {
        return UNSENT;
    }

    private static void keep(String playerName, CustomPacketPayload payload) {
        System.out.println("S2C " + path(payload.type()) + " -> " + playerName);
        UNSENT.add(new Unsent(playerName, payload));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(
            ServerPlayNetworking.PlayPayloadHandler<T> handler, CustomPacketPayload payload, ServerPlayNetworking.Context context) {
        handler.receive((T) payload, context);
    }

    private static ByteBuf encode(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        ByteBuf bytes = Unpooled.buffer();
        registry.codec(payload.type()).encode(new FriendlyByteBuf(bytes), payload);
        return bytes;
    }

    /** Fails, as a real connection would, when the reader leaves bytes the writer wrote. */
    private static CustomPacketPayload decode(PayloadTypeRegistry registry, Packet packet) {
        CustomPacketPayload payload = registry.codec(packet.type()).decode(new FriendlyByteBuf(packet.bytes()));
        if (packet.bytes().isReadable()) {
            throw new IllegalStateException("Payload " + packet.type().id() + " has "
                    + packet.bytes().readableBytes() + " bytes left after decoding");
        }
        return payload;
    }

    private static String path(CustomPacketPayload.Type<?> type) {
        return type.id().path();
    }
}
