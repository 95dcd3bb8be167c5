// Stand-in for Minecraft's CubeListBuilder: accepts the boxes of a part; nothing is drawn from them.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.core.Direction;

public class CubeListBuilder {
    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
            Set<Direction> visibleFaces) {
        return this;
    }
}
