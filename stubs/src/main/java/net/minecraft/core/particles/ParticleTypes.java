// Stand-in for Minecraft's ParticleTypes: only the particles CamoCraft shows.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType POOF = new SimpleParticleType();
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType();

    private ParticleTypes() {
    }
}
