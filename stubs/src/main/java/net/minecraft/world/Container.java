// Stand-in for Minecraft's Container (Minecraft is not served by any registry we reach).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void clearContent();
}
