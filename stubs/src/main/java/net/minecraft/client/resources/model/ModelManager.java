// Stand-in for Minecraft's ModelManager: the stand-in loads no block models, so every state gets an empty one.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    /** No parts, and a particle sprite with no image: pickers fall back to the block's map colour. */
    private static final BlockStateModel EMPTY = new BlockStateModel() {
        private final BakedQuad.MaterialInfo particle = new BakedQuad.MaterialInfo(
                new TextureAtlasSprite(new SpriteContents(null, 16, 16), 0.0F, 1.0F, 0.0F, 1.0F),
                BakedQuad.Layer.SOLID, -1, 0);

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        }

        @Override
        public BakedQuad.MaterialInfo particleMaterial() {
            return particle;
        }
    };

    private final BlockStateModelSet blockStateModelSet = state -> EMPTY;

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    @FunctionalInterface
    public interface BlockStateModelSet {
        BlockStateModel get(BlockState state);
    }
}
