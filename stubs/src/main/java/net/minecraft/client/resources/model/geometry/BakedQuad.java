// Stand-in for Minecraft's BakedQuad: four corner positions and atlas UVs of one model face.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public class BakedQuad {
    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    /** positions and packedUVs (see UVPair.pack) have one entry per corner, four in all. */
    public BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        this.positions = positions;
        this.packedUVs = packedUVs;
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int corner) {
        return positions[corner];
    }

    public long packedUV(int corner) {
        return packedUVs[corner];
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** The render layers, in drawing order. */
    public enum Layer {
        SOLID, CUTOUT, TRANSLUCENT
    }

    /** tintIndex -1 means untinted. */
    public record MaterialInfo(TextureAtlasSprite sprite, Layer layer, int tintIndex, int lightEmission) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
