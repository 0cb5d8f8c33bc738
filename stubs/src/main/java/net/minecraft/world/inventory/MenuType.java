// Stand-in for Minecraft's MenuType (Minecraft is not served by any registry we reach).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();
}
