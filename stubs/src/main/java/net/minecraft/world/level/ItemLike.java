// Stand-in for Minecraft's ItemLike (Minecraft is not served by any registry we reach).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
