// Stand-in for Minecraft's DebugScreenEntryStatus: whether a debug entry is shown.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    NEVER
}
