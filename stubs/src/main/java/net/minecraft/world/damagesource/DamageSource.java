// Stand-in for Minecraft's DamageSource: the cause of a hurt; nothing is hurt in this stand-in.
package net.minecraft.world.damagesource;

public class DamageSource {
}
