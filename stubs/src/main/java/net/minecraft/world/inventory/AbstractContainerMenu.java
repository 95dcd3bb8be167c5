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

    /** Targeted by AbstractContainerMenuMixin; the console clicks no slots, so nothing moves here. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
    }
}
