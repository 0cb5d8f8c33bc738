// Stand-in for Minecraft's ContainerInput (Minecraft is not served by any registry we reach).
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, THROW
}
