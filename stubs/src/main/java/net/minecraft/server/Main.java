// Stand-in for the Minecraft server with the NeoForge loader (neither is served by any registry we
// reach): it loads one mod, posts the events the mod listens to, and lets players act from
// standard input, one action a line.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class Main {
    static {
        // The event bus logs through log4j-api; the stand-in has no log4j-core, so it logs plainly.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public final MinecraftServer server;
    private final IEventBus gameBus = BusBuilder.builder().build();

    /**
     * Starts a server on the world folder with the mod found at the jar or class folder.
     */
    public Main(Path mod, Path worldFolder, Consumer<String> output) throws IOException, ReflectiveOperationException {
        server = new MinecraftServer(worldFolder, output);
        loadMod(mod);
        // Commands are registered once, after the mod is loaded; the game builds its dispatcher
        // again and posts this event anew on each data reload, which never happens here.
        gameBus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    /**
     * The loader's part: constructs the class annotated @Mod, then registers on the game bus each
     * class annotated @EventBusSubscriber whose modid is that mod's id.
     */
    private void loadMod(Path mod) throws IOException, ReflectiveOperationException {
        ClassLoader loader = new URLClassLoader(new URL[] { mod.toUri().toURL() }, Main.class.getClassLoader());
        List<Class<?>> classes = new ArrayList<>();
        try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
            Path root = jar == null ? mod : jar.getPath("/");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.endsWith("module-info.class")).toList()) {
                    String name = root.relativize(file).toString().replace('/', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
        }
        String modId = null;
        for (Class<?> type : classes) {
            if (type.getAnnotation(Mod.class) == null) continue;
            modId = type.getAnnotation(Mod.class).value();
            // Only a public no-argument constructor is used, while the NeoForge loader can also
            // pass the mod's event bus, container or dist to a constructor that asks for them.
            type.getConstructor().newInstance();
        }
        if (modId == null) throw new IllegalArgumentException("No @Mod class in " + mod);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) gameBus.register(type);
        }
    }

    /**
     * One action: "<name> join|leave|op|inv", "<name> hold <item id> <count>", "<name> kill
     * <entity id>", "<name> /<command>" or "console /<command>".
     */
    public void act(String line) {
        String[] words = line.trim().split("\\s+");
        String name = words[0];
        String command = line.trim().substring(name.length()).trim();
        if (command.startsWith("/")) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            if (name.equals("console")) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            else if (player == null) server.print("console", name + " is not online");
            else server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            return;
        }
        if (words.length > 1 && words[1].equals("join")) {
            join(name);
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            server.print("console", name + " is not online");
        } else if (words.length == 2 && words[1].equals("leave")) {
            // The player is dropped from the list without a logged-out event, which the game posts
            // when a player leaves.
            server.getPlayerList().getPlayers().remove(player);
            server.print("console", name + " left the game");
        } else if (words.length == 2 && words[1].equals("op")) {
            server.getPlayerList().op(player.getUUID());
            server.print("console", "Made " + name + " a server operator");
        } else if (words.length == 2 && words[1].equals("inv")) {
            server.print(name, "Main hand: " + player.getMainHandItem());
            for (int slot = 1; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty()) server.print(name, "Slot " + slot + ": " + stack);
            }
        } else if (words.length == 4 && words[1].equals("hold") && words[3].matches("\\d{1,9}")) {
            Identifier id = Identifier.tryParse(words[2]);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null) server.print("console", "Unknown item '" + words[2] + "'");
            else player.getInventory().setItem(0, new ItemStack(item, Integer.parseInt(words[3])));
        } else if (words.length == 3 && words[1].equals("kill")) {
            Identifier id = Identifier.tryParse(words[2]);
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
            if (type == null) server.print("console", "Unknown entity '" + words[2] + "'");
            else gameBus.post(new LivingDeathEvent(new LivingEntity(type), new DamageSource(player, player)));
        } else {
            server.print("console", "Unknown action: " + line.trim());
        }
    }

    /**
     * The player gets the UUID an offline-mode server derives from the name.
     */
    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            server.print("console", name + " is already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, uuid, name);
        server.getPlayerList().getPlayers().add(player);
        server.print("console", name + " joined the game");
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java -jar minecraft-server.jar <mod jar> [world folder, default world]");
            System.exit(2);
        }
        Main main = new Main(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "world"), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) main.act(line);
        }
        // The end of input only prints this line; no stopping event is posted and no world is
        // saved, as the game does on shutdown.
        main.server.print("console", "Stopping the server");
    }
}
