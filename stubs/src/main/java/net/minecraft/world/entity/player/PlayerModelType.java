// Stand-in for Minecraft's PlayerModelType: the wide or slim arm model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM
}
