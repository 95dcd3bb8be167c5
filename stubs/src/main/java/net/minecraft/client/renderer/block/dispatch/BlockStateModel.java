// Stand-in for Minecraft's BlockStateModel: a block state's model parts and particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    BakedQuad.MaterialInfo particleMaterial();
}
