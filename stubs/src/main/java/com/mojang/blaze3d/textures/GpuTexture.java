// Stand-in for Minecraft's GpuTexture: the stand-in uploads nothing, so none is ever made; only what the mod asks of one.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    public abstract int getWidth(int mipLevel);

    public abstract int getHeight(int mipLevel);

    public abstract boolean isClosed();
}
