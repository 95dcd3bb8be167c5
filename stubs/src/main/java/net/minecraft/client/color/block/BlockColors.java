// Stand-in for Minecraft's BlockColors: tint sources by block and tint index; the stand-in's blocks are untinted.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** Null: no block of the stand-in is tinted. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
