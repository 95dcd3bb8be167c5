// Stand-in for Minecraft's Block: a kind of block, full cube or empty, with its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Identifier id;
    private final boolean collides;
    private final boolean sturdy;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState = new BlockState(this);

    /**
     * collides: a full-cube collision shape; sturdy: its faces can carry things.
     */
    public Block(Identifier id, boolean collides, boolean sturdy, Set<TagKey<Block>> tags) {
        this.id = id;
        this.collides = collides;
        this.sturdy = sturdy;
        this.tags = tags;
    }

    public Identifier id() {
        return id;
    }

    public boolean collides() {
        return collides;
    }

    public boolean sturdy() {
        return sturdy;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
