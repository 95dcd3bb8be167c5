// Stand-in for Minecraft's MapColor: the flat colour a block shows on a map, one per block here.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    private static final Map<Block, MapColor> BY_BLOCK = Map.of(
            Blocks.STONE, new MapColor(0x7F7F7F),
            Blocks.OAK_LEAVES, new MapColor(0x3A7D1E),
            Blocks.WATER, new MapColor(0x3F76E4),
            Blocks.WHITE_CONCRETE, new MapColor(0xFFFFFF));

    /** 0xRRGGBB. */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    /** NONE for air and any block without a colour. */
    public static MapColor of(Block block) {
        return BY_BLOCK.getOrDefault(block, NONE);
    }
}
