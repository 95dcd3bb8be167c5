// Stand-in for Minecraft's ChatFormatting: only the formats CamoCraft uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, DARK_GRAY, GOLD, GRAY, GREEN, RED, YELLOW, BOLD
}
