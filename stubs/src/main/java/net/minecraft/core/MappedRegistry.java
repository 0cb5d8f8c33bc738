// Stand-in for Minecraft's MappedRegistry (Minecraft is not served by any registry we reach).
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Entries by id and ids by entry.
 */
public class MappedRegistry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public T register(Identifier id, T value) {
        // A repeated id overwrites the entry here, while Minecraft throws on a duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public T getValue(Identifier id) {
        return byId.get(id);
    }
}
