// Stand-in for Minecraft's GlTexture: a GPU texture with a GL name; the stand-in has no GL context and makes none.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class GlTexture extends GpuTexture {
    public abstract int glId();
}
