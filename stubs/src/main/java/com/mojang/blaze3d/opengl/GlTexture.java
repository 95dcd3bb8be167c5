// Stand-in for Minecraft's GlTexture: a GPU texture with a GL name; the stand-in has no GL context.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int glId;

    public GlTexture(int width, int height, int glId) {
        super(width, height);
        this.glId = glId;
    }

    public int glId() {
        return glId;
    }
}
