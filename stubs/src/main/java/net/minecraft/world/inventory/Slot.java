// Stand-in for Minecraft's Slot (Minecraft is not served by any registry we reach); menus are not shown by the stand-in.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class Slot {
    public final Container container;

    public Slot(Container container, int slot, int x, int y) {
        // Index and position ignored.
        this.container = container;
    }
}
