// Stand-in for Minecraft's NBT Tag (Minecraft is not served by any registry we reach).
package net.minecraft.nbt;

public interface Tag {
}
