// Stand-in for Minecraft's InventoryMenu: the player's own inventory as a menu, one slot per index.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            slots.add(new Slot(inventory, i));
        }
    }
}
