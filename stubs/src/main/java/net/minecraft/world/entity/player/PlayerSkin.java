// Stand-in for Minecraft's PlayerSkin: a player's body texture; cape, elytra and arm model are not kept.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
    /** A skin not signed by the skin server. */
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape,
            ClientAsset.Texture elytra, PlayerModelType model) {
        return new PlayerSkin(body);
    }
}
