/*
 * Carries what the block avatar renderer extracts for one frame: ids, state, yaw, a skip flag and
 * a pool of lit quads. clearLitQuads resets the count but keeps the quad objects. nextLitQuad
 * hands out slots in order and adds a new object only when every existing slot is in use, so the
 * pool grows to the largest count ever needed. Slots past the count keep old data, and litQuad
 * refuses to return them.
 */
package me.dranevex.camocraft.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;

public final class BlockAvatarRenderState extends EntityRenderState {
    public UUID avatarUuid;
    public UUID ownerUuid;
    public int avatarState;
    public float yRot;
    public boolean skipRender;
    private final List<LitQuad> litQuads = new ArrayList<>(6);
    private int litQuadCount;

    public void clearLitQuads() {
        litQuadCount = 0;
    }

    /** Returns the next quad slot, reusing earlier instances. */
    public LitQuad nextLitQuad() {
        if (litQuadCount == litQuads.size()) {
            litQuads.add(new LitQuad());
        }
        return litQuads.get(litQuadCount++);
    }

    public int litQuadCount() {
        return litQuadCount;
    }

    public LitQuad litQuad(int index) {
        if (index >= 0 && index < litQuadCount) {
            return litQuads.get(index);
        }
        throw new IndexOutOfBoundsException(index);
    }

    public static final class LitQuad {
        /**
         * Four vertices, stored as xyz triples in positions and uv pairs in uvs; colors and
         * lightCoords hold one entry per vertex.
         */
        public final float[] positions = new float[12];
        public final float[] uvs = new float[8];
        public final int[] colors = new int[4];
        public final int[] lightCoords = new int[4];
        /**
         * The defaults describe an upward face with normal (0, 1, 0).
         */
        public Direction face = Direction.UP;
        public float normalX;
        public float normalY = 1.0f;
        public float normalZ;
    }
}
