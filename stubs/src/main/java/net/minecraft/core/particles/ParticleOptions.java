// Stand-in for Minecraft's ParticleOptions: what kind of particle a level shows.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
