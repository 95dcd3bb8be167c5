// Stand-in for Minecraft's MobCategory: only the category CamoCraft uses.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
