// Stand-in for Minecraft's ValueInput: saved entity data being read (nothing is saved here).
package net.minecraft.world.level.storage;

public interface ValueInput {
}
