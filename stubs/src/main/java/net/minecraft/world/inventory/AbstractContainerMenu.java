// Stand-in for Minecraft's AbstractContainerMenu (Minecraft is not served by any registry we reach); menus are not shown by the stand-in.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu(MenuType<?> type, int containerId) {}

    /**
     * Empty here, unlike Minecraft, which moves items.
     */
    public void clicked(int slot, int button, ContainerInput input, Player player) {}

    public void broadcastChanges() {}

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slot);
}
