// Stand-in for Minecraft's ValueOutput: entity data being saved (nothing is saved here).
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
