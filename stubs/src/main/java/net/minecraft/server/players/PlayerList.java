// Stand-in for Minecraft's PlayerList (Minecraft is not served by any registry we reach).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The players online and the operators.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Names are matched ignoring case; returns null when no such player is online.
     */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void op(UUID player) {
        // Memory only here; Minecraft also writes the entry to ops.json.
        operators.add(player);
    }

    public boolean isOp(UUID player) {
        return operators.contains(player);
    }
}
