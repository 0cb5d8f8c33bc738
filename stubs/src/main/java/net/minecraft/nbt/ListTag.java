// Stand-in for Minecraft's ListTag (Minecraft is not served by any registry we reach); adventure-nbt holds the data.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag implements Tag {
    private final ListBinaryTag data;

    public ListTag(ListBinaryTag data) {
        this.data = data;
    }

    public int size() {
        return data.size();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return new CompoundTag(data.getCompound(index));
    }
}
