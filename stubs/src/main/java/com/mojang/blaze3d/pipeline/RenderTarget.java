// Stand-in for Minecraft's RenderTarget: a framebuffer size; blitting draws nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void blitToScreen() {
    }
}
