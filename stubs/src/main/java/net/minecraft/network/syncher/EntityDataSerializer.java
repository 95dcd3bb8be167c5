// Stand-in for Minecraft's EntityDataSerializer: names the type of a synched data entry.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
