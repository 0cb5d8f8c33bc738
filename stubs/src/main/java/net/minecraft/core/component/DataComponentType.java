// Stand-in for Minecraft's DataComponentType (Minecraft is not served by any registry we reach).
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
