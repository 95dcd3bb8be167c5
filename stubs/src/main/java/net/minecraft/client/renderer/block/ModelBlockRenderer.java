// Stand-in for Minecraft's ModelBlockRenderer: hands each quad of a block model to an output, unlit.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /**
     * ambientOcclusion, cull and blockColors are ignored here, unlike Minecraft, where they turn
     * on smooth lighting, hidden-face culling and tinting.
     */
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
    }

    public void tesselateBlock(QuadOutput output, float x, float y, float z, Level level, BlockPos pos,
            BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        for (BlockStateModelPart part : parts) {
            for (Direction face : Direction.values()) {
                for (BakedQuad quad : part.getQuads(face)) output.put(x, y, z, quad, new QuadInstance());
            }
            for (BakedQuad quad : part.getQuads(null)) output.put(x, y, z, quad, new QuadInstance());
        }
    }

    @FunctionalInterface
    public interface QuadOutput {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }
}
