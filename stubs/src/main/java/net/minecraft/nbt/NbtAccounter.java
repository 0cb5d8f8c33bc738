// Stand-in for Minecraft's NbtAccounter (Minecraft is not served by any registry we reach).
package net.minecraft.nbt;

/**
 * A read size budget; the stand-in only has the unlimited one.
 */
public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
