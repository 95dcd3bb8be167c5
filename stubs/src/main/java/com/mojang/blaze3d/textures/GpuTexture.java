// Stand-in for Minecraft's GpuTexture: only its size and closed state.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    private final int width;
    private final int height;
    private boolean closed;

    protected GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
