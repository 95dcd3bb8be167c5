// Stand-in for Minecraft's PlayerModelType: the arm model; only the wide one is used.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE
}
