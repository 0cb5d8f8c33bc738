// Stand-in for Minecraft's Component (Minecraft is not served by any registry we reach).
package net.minecraft.network.chat;

/**
 * Chat text. The stand-in knows only plain literal text.
 */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
