// Stand-in for Minecraft's Blocks: the few blocks of the flat test world.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;

/**
 * Holds only five blocks, whereas Minecraft's Blocks registers every block of the game.
 */
public final class Blocks {
    public static final Block AIR = new Block(Identifier.withDefaultNamespace("air"), false, false, Set.of());
    public static final Block STONE = new Block(Identifier.withDefaultNamespace("stone"), true, true, Set.of());
    public static final Block OAK_LEAVES = new Block(Identifier.withDefaultNamespace("oak_leaves"), true, false, Set.of(BlockTags.LEAVES));
    public static final Block WATER = new Block(Identifier.withDefaultNamespace("water"), false, false, Set.of());
    public static final Block WHITE_CONCRETE = new Block(Identifier.withDefaultNamespace("white_concrete"), true, true, Set.of());

    private Blocks() {
    }
}
