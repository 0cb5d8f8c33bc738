// Stand-in for Minecraft's NbtOps (Minecraft is not served by any registry we reach).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/**
 * The NBT data form for codecs.
 */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
