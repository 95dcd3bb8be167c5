// Stand-in for Minecraft's Pose: only the poses CamoCraft and the player stand-in use.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, CROUCHING, SWIMMING
}
