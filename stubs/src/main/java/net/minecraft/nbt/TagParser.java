// Stand-in for Minecraft's TagParser (Minecraft is not served by any registry we reach); adventure-nbt reads the SNBT text.
package net.minecraft.nbt;

import java.io.IOException;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.kyori.adventure.nbt.TagStringIO;

public final class TagParser {
    private TagParser() {}

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        try {
            return new CompoundTag(TagStringIO.get().asCompound(text));
        } catch (IOException e) {
            throw new CommandSyntaxException("Invalid SNBT: " + e.getMessage());
        }
    }
}
