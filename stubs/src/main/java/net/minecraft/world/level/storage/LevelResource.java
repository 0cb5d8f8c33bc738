// Stand-in for Minecraft's LevelResource (Minecraft is not served by any registry we reach).
package net.minecraft.world.level.storage;

/**
 * A place inside the world folder.
 */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
