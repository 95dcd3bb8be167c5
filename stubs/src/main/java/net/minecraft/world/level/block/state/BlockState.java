// Stand-in for Minecraft's BlockState: a block as placed; this stand-in has one state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.is(tag);
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return block.sturdy();
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        return block.collides();
    }

    /** The seed that picks this position's model variant. */
    public long getSeed(BlockPos pos) {
        return pos.hashCode();
    }

    /** No block here is drawn off-centre. */
    public Vec3 getOffset(BlockPos pos) {
        return Vec3.ZERO;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return MapColor.of(block);
    }
}
