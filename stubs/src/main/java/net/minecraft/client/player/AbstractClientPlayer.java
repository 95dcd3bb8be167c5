// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, mirrored from the server.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = PlayerSkin.insecure(
            new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/wide/steve")),
            null, null, PlayerModelType.WIDE);

    private boolean spectator;

    public AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** Targeted by AbstractClientPlayerMixin at HEAD. */
    @Override
    public void tick() {
        super.tick();
    }

    /** Targeted by AbstractClientPlayerMixin at RETURN. */
    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Mirrors the server player's game mode. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
