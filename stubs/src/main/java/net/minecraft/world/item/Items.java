// Stand-in for Minecraft's Items (Minecraft is not served by any registry we reach).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item ARROW = get("arrow");
    public static final Item EMERALD = get("emerald");

    private Items() {}

    private static Item get(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
    }
}
