/*
 * Cancels a click at the start of AbstractContainerMenu.clicked whenever it would move a paint
 * gun. This covers the item in the clicked slot, the item on the cursor, and the hotbar or offhand
 * item that a number-key swap would exchange.
 */
package me.dranevex.camocraft.mixin;

import me.dranevex.camocraft.game.GameManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void camocraft$keepRoundItemsInInventory(int slotId, int button,
            ContainerInput input, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Ids outside the slot list have no slot, so they count as an empty clicked stack.
        boolean validSlot = slotId >= 0 && slotId < menu.slots.size();
        Slot slot = validSlot ? menu.getSlot(slotId) : null;
        ItemStack clicked = slot == null ? ItemStack.EMPTY : slot.getItem();
        ItemStack carried = menu.getCarried();

        boolean protectedClicked = camocraft$isProtectedRoundItem(clicked);
        boolean protectedCarried = camocraft$isProtectedRoundItem(carried);
        boolean protectedHotbarSwap = input == ContainerInput.SWAP
                && (button >= 0 && button < 9 || button == 40)
                && camocraft$isProtectedRoundItem(player.getInventory().getItem(button));
        if (protectedClicked || protectedCarried || protectedHotbarSwap) ci.cancel();
    }

    private static boolean camocraft$isProtectedRoundItem(ItemStack stack) {
        return GameManager.isPaintGun(stack);
    }
}
