// Stand-in for Minecraft's DeltaTracker: the partial tick between two game ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** The console renders right after a tick, so the partial tick is always 1. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
