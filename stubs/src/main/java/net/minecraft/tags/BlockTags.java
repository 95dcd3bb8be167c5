// Stand-in for Minecraft's BlockTags: only the tag CamoCraft checks.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.withDefaultNamespace("leaves"));

    private BlockTags() {
    }
}
