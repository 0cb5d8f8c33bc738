// Stand-in for Minecraft's ChestMenu (Minecraft is not served by any registry we reach); menus are not shown by the stand-in.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public abstract class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        // Ignores inventory, container, rows.
        super(type, containerId);
    }
}
