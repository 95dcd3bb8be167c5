// Stand-in for Minecraft's BakedQuad: four corner positions and atlas UVs of one model face; the stand-in bakes no quads, so none is ever made.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public abstract class BakedQuad {
    public abstract Vector3fc position(int corner);

    /** The corner's u, v packed as UVPair packs them. */
    public abstract long packedUV(int corner);

    public abstract Direction direction();

    public abstract MaterialInfo materialInfo();

    /** The render layers; the stand-in's models are all solid. */
    public enum Layer {
        SOLID
    }

    /** tintIndex -1 means untinted. */
    public record MaterialInfo(TextureAtlasSprite sprite, Layer layer, int tintIndex, int lightEmission) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
