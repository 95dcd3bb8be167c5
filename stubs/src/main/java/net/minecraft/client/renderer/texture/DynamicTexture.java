// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage that keeps its pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** There is no GPU copy to update; the pixels above are the texture. */
    public void upload() {
    }
}
