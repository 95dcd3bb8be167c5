// Stand-in for Minecraft's Item: a kind of item with its id and stack size.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> key;
    private final int maxStackSize;

    public Item(Properties properties) {
        if (properties.key == null) {
            throw new IllegalStateException("Item id not set");
        }
        this.key = properties.key;
        this.maxStackSize = properties.maxStackSize;
    }

    /** Right-click with this item; a plain item does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Unlike Minecraft's Item.use, this stub never looks at the held stack's consumable or
        // equippable components, so every item passes.
        return InteractionResult.PASS;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    public static class Properties {
        private ResourceKey<Item> key;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> key) {
            this.key = key;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
