// Stand-in for Minecraft's AbstractContainerMenu: an open container's slots and the cursor stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Sends changed slots to the client; there is none to send to here. */
    public void broadcastChanges() {
    }

    /**
     * PICKUP swaps the cursor stack with the slot; SWAP swaps the slot with inventory slot
     * "button" (hotbar 0-8, or 40 for the offhand). Clicks outside the slots do nothing.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = getSlot(slotId);
        ItemStack inSlot = slot.getItem();
        if (input == ContainerInput.PICKUP) {
            slot.set(carried);
            carried = inSlot;
        } else if (input == ContainerInput.SWAP) {
            slot.set(player.getInventory().getItem(button));
            player.getInventory().setItem(button, inSlot);
        }
    }
}
