// Stand-in for Minecraft's SpriteContents: a sprite's frame size and original image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

public class SpriteContents {
    /** Read through SpriteContentsAccessor. */
    private final NativeImage originalImage;
    private final int width;
    private final int height;

    public SpriteContents(NativeImage originalImage, int width, int height) {
        this.originalImage = originalImage;
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Frame indices in animation order; a still sprite has the one frame 0. */
    public Frames getUniqueFrames() {
        return new Frames(List.of(0));
    }

    public record Frames(List<Integer> indices) {
        public boolean isEmpty() {
            return indices.isEmpty();
        }

        public int getInt(int index) {
            return indices.get(index);
        }
    }
}
