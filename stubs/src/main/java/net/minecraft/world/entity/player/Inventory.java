// Stand-in for Minecraft's Inventory: hotbar 0-8, main 9-35, armour 36-39, offhand 40.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int STORAGE_SLOTS = 36;

    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        }
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Puts the stack in the selected hotbar slot and returns what was there. */
    public ItemStack setSelectedItem(ItemStack stack) {
        ItemStack previous = items[selected];
        items[selected] = stack;
        return previous;
    }

    /**
     * Fills stacks of the same item first, then empty slots, hotbar first. The given stack
     * shrinks by what was placed; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < STORAGE_SLOTS && !stack.isEmpty(); slot++) {
            ItemStack held = items[slot];
            if (held.is(stack.getItem()) && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        for (int slot = 0; slot < STORAGE_SLOTS && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[slot] = new ItemStack(stack.getItem(), moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }

    /** Marks the contents as changed; nothing watches them in this stand-in. */
    public void setChanged() {
    }
}
