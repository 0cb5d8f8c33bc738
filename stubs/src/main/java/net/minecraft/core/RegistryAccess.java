// Stand-in for Minecraft's RegistryAccess (Minecraft is not served by any registry we reach).
package net.minecraft.core;

/**
 * The server's registries; in the stand-in every registry is one of BuiltInRegistries.
 */
public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() { };
}
