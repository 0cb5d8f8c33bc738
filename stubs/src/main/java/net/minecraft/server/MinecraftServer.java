// Stand-in for Minecraft's MinecraftServer (Minecraft is not served by any registry we reach).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One world folder, its players and its commands. Every message a player or the console is told
 * goes to the output as one line, prefixed by who gets it.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Consumer<String> output;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldFolder, Consumer<String> output) {
        this.worldFolder = worldFolder;
        this.output = output;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /**
     * Always gives empty registries, unlike Minecraft, which returns the server's loaded
     * registries.
     */
    public void print(String recipient, String message) {
        output.accept("[" + recipient + "] " + message);
    }
}
