// Stand-in for Minecraft's ServerPlayer (Minecraft is not served by any registry we reach).
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")));
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public MinecraftServer getServer() { return server; }
    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }
    public String getScoreboardName() { return name; }
    public Inventory getInventory() { return inventory; }

    /**
     * The stand-in player always holds hotbar slot 0.
     */
    public ItemStack getMainHandItem() {
        return inventory.getItem(0);
    }

    public void sendSystemMessage(Component message) {
        server.print(name, message.getString());
    }

    /**
     * Throws the stack on the ground at the player's feet, where the stand-in only reports it.
     */
    public void drop(ItemStack stack, boolean retainOwnership) {
        if (!stack.isEmpty()) server.print(name, "Dropped at your feet: " + stack);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        // The id counts up with no wrap and is returned even when createMenu gives null, unlike
        // Minecraft, which cycles ids from 1 to 100, closes any open menu first and returns an
        // empty result for a null menu.
        containerMenu = provider.createMenu(++containerCounter, inventory, this);
        return OptionalInt.of(containerCounter);
    }

    /**
     * Operators get permission level 2.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(uuid) ? 2 : 0);
    }
}
