// Stand-in for Minecraft's CompoundTag (Minecraft is not served by any registry we reach); adventure-nbt holds the data and writes its SNBT text.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

public class CompoundTag implements Tag {
    public final CompoundBinaryTag data;

    public CompoundTag(CompoundBinaryTag data) {
        this.data = data;
    }

    public ListTag getListOrEmpty(String key) {
        return new ListTag(data.getList(key));
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return new CompoundTag(data.getCompound(key));
    }

    public String getStringOr(String key, String fallback) {
        return data.getString(key, fallback);
    }

    public long getLongOr(String key, long fallback) {
        return data.getLong(key, fallback);
    }

    public int getIntOr(String key, int fallback) {
        return data.getInt(key, fallback);
    }

    /**
     * The SNBT text of the tag, which TagParser reads back.
     */
    @Override
    public String toString() {
        try {
            return TagStringIO.get().asString(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
