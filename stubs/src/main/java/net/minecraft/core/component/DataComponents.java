// Stand-in for Minecraft's DataComponents (Minecraft is not served by any registry we reach).
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

/**
 * The stand-in's only item data component is the custom name.
 */
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>();

    private DataComponents() {}
}
