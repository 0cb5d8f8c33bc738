// Stand-in for Minecraft's player Inventory (Minecraft is not served by any registry we reach).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * 36 slots; slot 0 is the hotbar slot the player holds.
 */
public class Inventory extends SimpleContainer {
    public Inventory() {
        // Only the 36 main slots. Minecraft's inventory also counts armour and offhand, 41 in all.
        super(36);
    }

    /**
     * Tops up stacks of the same item and name first, then fills empty slots. What does not fit
     * stays in the given stack. True when the whole stack went in.
     */
    public boolean add(ItemStack stack) {
        for (boolean topUp : new boolean[] { true, false }) {
            for (int slot = 0; slot < getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack present = getItem(slot);
                if (topUp ? present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack) : !present.isEmpty()) continue;
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - present.getCount());
                if (moved <= 0) continue;
                if (topUp) {
                    present.setCount(present.getCount() + moved);
                } else {
                    ItemStack part = stack.copy();
                    part.setCount(moved);
                    setItem(slot, part);
                }
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }
}
