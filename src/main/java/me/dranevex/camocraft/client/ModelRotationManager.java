/*
 * Keeps each player's model yaw in tenths of a degree, from 0 to 3599, filled both from server
 * updates and from the local player's own edits. A local edit turns the player at once and queues
 * the new value. Sends are limited to one per 60 ms unless forced, and -1 is the clear value sent
 * to the server. Once a local rotation is stored or a clear is pending, server echoes for the
 * local player are ignored. The exception is a frozen block hider, whose rotation comes straight
 * from the server.
 */
package me.dranevex.camocraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Stores model rotations and rate-limits sending the local player's rotation. */
public final class ModelRotationManager {
    /**
     * 60,000,000 ns is 60 ms.
     */
    private static final long SEND_INTERVAL_NANOS = 60_000_000L;
    private static final Map<UUID, Integer> ROTATIONS = new HashMap<>();
    /**
     * null means nothing waits to be sent; -1 means a clear waits; any other value is a rotation
     * in tenths.
     */
    private static Integer pendingLocalTenths;
    private static long lastSendNanos;
    private static boolean localClearPending;

    private ModelRotationManager() {}

    public static Float getDegrees(UUID uuid) {
        Integer tenths = getTenths(uuid);
        // For example, 1234 tenths becomes 123.4 degrees; a player with nothing stored gives null.
        return tenths == null ? null : tenths / 10.0f;
    }

    public static Integer getTenths(UUID uuid) {
        return ROTATIONS.get(uuid);
    }

    /** The stored rotation of the local player, or its body yaw if none is stored. */
    public static int getLocalVisualRotationTenths() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        Integer locked = ROTATIONS.get(player.getUUID());
        if (locked != null) return locked;
        return normalizeTenths(player.yBodyRot);
    }

    public static void setFromServer(UUID uuid, int rotationTenths) {
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        boolean local = localPlayer != null && localPlayer.getUUID().equals(uuid);
        boolean localFrozenBlock = local
                && ClientGameState.isBlockMode()
                && ClientGameState.usesFrozenBlockHitbox(uuid);
        // A frozen local block hider takes the server's value even while a local rotation is
        // stored, and any pending clear is dropped.
        if (localFrozenBlock && rotationTenths >= 0 && rotationTenths < 3600) {
            // A frozen block hider takes the server's rotation directly.
            ROTATIONS.put(uuid, rotationTenths);
            applyImmediateLocalPreview(localPlayer, rotationTenths / 10.0f);
            localClearPending = false;
            return;
        }
        if (local && rotationTenths >= 0 && (localClearPending || ROTATIONS.containsKey(uuid))) {
            // Local rotation is driven by the client; ignore server echoes while a clear
            // is pending or a local rotation is stored.
            return;
        }
        // -1 removes the entry; any other value outside 0..3599 is ignored.
        if (rotationTenths == -1) {
            ROTATIONS.remove(uuid);
            if (local) localClearPending = false;
        } else if (rotationTenths >= 0 && rotationTenths < 3600) {
            ROTATIONS.put(uuid, rotationTenths);
        }
    }

    public static void setLocalPreviewAndSend(float degrees, boolean force) {
        if (!Float.isFinite(degrees) || !ClientGameState.mayPose()) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;

        // For example, -90.04 degrees rounds to -900 tenths, floorMod 3600 gives 2700, and the
        // preview turns to 270.0 degrees.
        int rotationTenths = normalizeTenths(degrees);
        float canonicalDegrees = rotationTenths / 10.0f;
        applyImmediateLocalPreview(player, canonicalDegrees);
        queueLocalRotation(player.getUUID(), rotationTenths, force);
    }

    /** Turns a frozen block hider by a quarter turn in the given direction. */
    public static void rotateFrozenBlockStep(int direction) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || direction == 0
                || !ClientGameState.isBlockMode()
                || !ClientGameState.usesFrozenBlockHitbox(player.getUUID())) {
            return;
        }
        Integer current = ROTATIONS.get(player.getUUID());
        // With no stored value, or one off the quarter grid, the start snaps to the nearest
        // quarter of the current yaw: yaw 100 gives round(1.11) = 1, or 900; yaw -100 gives -1,
        // floorMod 4 = 3, or 2700.
        if (current == null || current % 900 != 0) {
            current = Math.floorMod(Math.round(player.getYRot() / 90.0f), 4) * 900;
        }
        // Only the sign of direction counts: from 2700, a direction of +5 gives 3600, which wraps
        // to 0.
        int next = Math.floorMod(current + Integer.signum(direction) * 900, 3600);
        applyImmediateLocalPreview(player, next / 10.0f);
        queueLocalRotation(player.getUUID(), next, true);
    }

    public static void setFrozenBlockRotation(int quarterTurn, boolean force) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null
                || !ClientGameState.isBlockMode()
                || !ClientGameState.usesFrozenBlockHitbox(player.getUUID())) {
            return;
        }
        // For example, quarterTurn -1 wraps to 3, which is 2700 tenths or 270 degrees.
        int rotationTenths = Math.floorMod(quarterTurn, 4) * 900;
        applyImmediateLocalPreview(player, rotationTenths / 10.0f);
        queueLocalRotation(player.getUUID(), rotationTenths, force);
    }

    private static void queueLocalRotation(UUID uuid, int rotationTenths, boolean force) {
        localClearPending = false;
        Integer previous = ROTATIONS.put(uuid, rotationTenths);
        // An unchanged value is not queued again unless forced; a value already pending from
        // before stays pending.
        if (previous == null || previous != rotationTenths || force) {
            pendingLocalTenths = rotationTenths;
        }
        long now = System.nanoTime();
        // Forced updates go out at once; others are coalesced to one send per interval.
        if (force || now - lastSendNanos >= SEND_INTERVAL_NANOS) {
            sendPending(now);
        }
    }

    public static void clearLocalAndSend() {
        if (!ClientGameState.mayPose()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // If nothing was stored, there is nothing to clear and nothing is sent.
        if (ROTATIONS.remove(player.getUUID()) == null) return;
        // The clear is sent at once, not delayed by the send interval.
        pendingLocalTenths = -1;
        // Set so that server echoes sent before the clear arrives do not restore the old rotation.
        localClearPending = true;
        sendPending(System.nanoTime());
    }

    public static void flushLocal() {
        sendPending(System.nanoTime());
    }

    public static void clearAll() {
        ROTATIONS.clear();
        pendingLocalTenths = null;
        lastSendNanos = 0L;
        localClearPending = false;
    }

    private static int normalizeTenths(float degrees) {
        // Multiplied in double precision before rounding, and floorMod keeps negative angles in
        // range.
        long roundedTenths = Math.round(degrees * 10.0);
        return (int) Math.floorMod(roundedTenths, 3600L);
    }

    /**
     * Both the current and the previous-tick values are set, so render interpolation does not
     * blend from the old angle.
     */
    private static void applyImmediateLocalPreview(LocalPlayer player, float degrees) {
        player.setYRot(degrees);
        player.yRotO = degrees;
        player.setYBodyRot(degrees);
        player.yBodyRotO = degrees;
        player.setYHeadRot(degrees);
        player.yHeadRotO = degrees;
    }

    private static void sendPending(long now) {
        Integer rotationTenths = pendingLocalTenths;
        // If the channel cannot send yet, the pending value is kept for a later attempt.
        if (rotationTenths == null
                || !ClientPlayNetworking.canSend(MechaPayloads.SetModelRotationC2S.TYPE)) {
            return;
        }
        ClientPlayNetworking.send(new MechaPayloads.SetModelRotationC2S(rotationTenths));
        pendingLocalTenths = null;
        lastSendNanos = now;
    }
}
