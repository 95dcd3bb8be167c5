// Stand-in for Minecraft's ClientLevel: the client's view of the server level, with the players mirrored.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

/**
 * Blocks, the world border and non-player entities are the server level's own. Each player is
 * a client-side copy, refreshed from its server player at the start of each client tick; the
 * local player's look and selected slot are the client's and go back to the server at the end
 * of the tick, unless the server changed them in between.
 */
public class ClientLevel extends Level {
    private static final double FAR = 3.0E7;
    private static final AABB EVERYWHERE = new AABB(-FAR, -FAR, -FAR, FAR, FAR, FAR);

    private final ServerLevel server;
    private final Map<UUID, AbstractClientPlayer> players = new LinkedHashMap<>();
    private float pushedYRot = Float.NaN;
    private float pushedXRot = Float.NaN;
    private int pushedSlot = -1;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return server.getWorldBorder();
    }

    public long getGameTime() {
        return server.getServer().getTickCount();
    }

    public List<AbstractClientPlayer> players() {
        return new ArrayList<>(players.values());
    }

    /** The mirrored players, then the server's other entities. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>(players.values());
        all.addAll(server.getEntitiesOfClass(Entity.class, EVERYWHERE, entity -> !(entity instanceof Player)));
        return all;
    }

    /** Live entities other than except whose boxes overlap the area and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Start of a client tick: each player of this level copied from the server; gone ones dropped. */
    public void pullFromServer(LocalPlayer local) {
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer from : server.getServer().getPlayerList().getPlayers()) {
            if (from.level() != server) continue;
            present.add(from.getUUID());
            AbstractClientPlayer to = players.computeIfAbsent(from.getUUID(), uuid -> uuid.equals(local.getUUID())
                    ? local : new AbstractClientPlayer(this, uuid, from.getScoreboardName()));
            copyState(from, to);
            boolean serverTurned = from.getYRot() != pushedYRot || from.getXRot() != pushedXRot;
            if (to != local || serverTurned) copyLook(from, to);
            if (to != local || from.getInventory().getSelectedSlot() != pushedSlot) {
                to.getInventory().setSelectedSlot(from.getInventory().getSelectedSlot());
            }
        }
        players.values().removeIf(player -> {
            if (present.contains(player.getUUID())) return false;
            player.discard();
            return true;
        });
    }

    /** Ticks each player (the local one reads its keys). */
    public void tickPlayers() {
        for (AbstractClientPlayer player : players()) {
            player.tickCount++;
            player.tick();
        }
    }

    /** End of a client tick: the local player's look and selected slot go to its server player. */
    public void pushToServer(LocalPlayer local) {
        ServerPlayer to = server.getServer().getPlayerList().getPlayer(local.getUUID());
        if (to == null) return;
        copyLook(local, to);
        to.getInventory().setSelectedSlot(local.getInventory().getSelectedSlot());
        pushedYRot = to.getYRot();
        pushedXRot = to.getXRot();
        pushedSlot = to.getInventory().getSelectedSlot();
    }

    private static void copyState(ServerPlayer from, AbstractClientPlayer to) {
        to.xOld = to.getX();
        to.yOld = to.getY();
        to.zOld = to.getZ();
        to.setPos(from.position());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setShiftKeyDown(from.isShiftKeyDown());
        if (to.getPose() != from.getPose()) to.setPose(from.getPose());
        to.setHealth(from.getHealth());
        to.setSpectator(from.isSpectator());
        Inventory items = to.getInventory();
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            items.setItem(slot, from.getInventory().getItem(slot));
        }
    }

    private static void copyLook(Player from, Player to) {
        to.yRotO = to.getYRot();
        to.xRotO = to.getXRot();
        to.yBodyRotO = to.yBodyRot;
        to.yHeadRotO = to.yHeadRot;
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.yBodyRot = from.yBodyRot;
        to.yHeadRot = from.yHeadRot;
    }
}
