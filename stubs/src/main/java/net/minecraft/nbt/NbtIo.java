// Stand-in for Minecraft's NbtIo (Minecraft is not served by any registry we reach); adventure-nbt reads the binary NBT.
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
    private NbtIo() {}

    /**
     * Reads a gzip'd binary NBT file whose root is a compound.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        return new CompoundTag(BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.GZIP));
    }
}
