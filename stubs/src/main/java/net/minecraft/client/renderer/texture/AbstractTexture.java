// Stand-in for Minecraft's AbstractTexture: a texture that may have a GPU side (never, here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class AbstractTexture {
    /** The stand-in uploads nothing to a GPU, so this is null. */
    public GpuTexture getTexture() {
        return null;
    }
}
