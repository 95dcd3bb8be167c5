// Stand-in for Minecraft's BlockTintSource: the tint a block's tinted quads take at a position.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int colorInWorld(BlockState state, Level level, BlockPos pos);
}
