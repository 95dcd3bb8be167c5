// Stand-in for Minecraft's InteractionResult: the outcome of using or attacking something.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
