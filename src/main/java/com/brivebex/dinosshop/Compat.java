/*
 * Wraps game and loader calls in reflection: chat text, player and command messages, server
 * lookup, inventories, item stacks, registries, permissions, death events and NBT. Each helper
 * finds a public method by name and parameter count at runtime and invokes the first match it
 * finds. Most failed lookups become an IllegalStateException built by failure, while some helpers
 * return a fallback such as "", "Player", 1, null, "minecraft:air", an empty list or 0. Item
 * serialization runs stackToSnbt or stackFromSnbt through invokeCodec, which uses registryOps and
 * unwrapDataResult, and itemFromId relies on parseIdentifier. The class holds no fields, so calls
 * share no state and need no set order.
 */
package com.brivebex.dinosshop;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Reflective helpers that look up vanilla methods by name, so the mod keeps working across
 * API changes without depending on the exact signatures of any one build.
 */
public final class Compat {
    /**
     * The class is never instantiated; every member is static.
     */
    private Compat() {}

    /**
     * Scans Component's public methods on every call for a static method named literal that takes
     * one String, and invokes the first it finds. Any reflective failure, including an exception
     * thrown inside literal, is rethrown through failure.
     */
    public static Component literal(String text) {
        try {
            return (Component) Arrays.stream(Component.class.getMethods())
                    .filter(m -> Modifier.isStatic(m.getModifiers()))
                    .filter(m -> m.getName().equals("literal"))
                    .filter(m -> m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class)
                    .findFirst().orElseThrow(() -> new NoSuchMethodException("Component.literal"))
                    .invoke(null, text);
        } catch (ReflectiveOperationException e) { throw failure("create text component", e); }
    }

    public static String text(Component component) {
        // A null component yields the empty string instead of throwing, so callers can pass
        // optional names straight in.
        if (component == null) return "";
        // If getString is missing or throws, the catch falls back to the component's toString, so
        // this method never throws a reflective error.
        try { return String.valueOf(component.getClass().getMethod("getString").invoke(component)); }
        catch (ReflectiveOperationException ignored) { return component.toString(); }
    }

    public static void message(ServerPlayer player, String message) {
        // The component is built before any lookup, so a failure in literal surfaces before a send
        // method is searched.
        Component component = literal(message);
        try {
            for (var m : player.getClass().getMethods()) {
                // The first method matching this name and parameter count is invoked without
                // checking its parameter type; the displayClientMessage search runs only when no
                // such method exists.
                if (m.getName().equals("sendSystemMessage") && m.getParameterCount() == 1) { m.invoke(player, component); return; }
            }
            for (var m : player.getClass().getMethods()) {
                // The false argument goes to the second parameter of displayClientMessage.
                if (m.getName().equals("displayClientMessage") && m.getParameterCount() == 2) { m.invoke(player, component, false); return; }
            }
            throw new NoSuchMethodException("player message method");
        } catch (ReflectiveOperationException e) { throw failure("send player message", e); }
    }

    public static void sourceMessage(CommandSourceStack source, String message) {
        Component component = literal(message);
        try {
            // Both names are tested in one pass, so whichever method comes first in getMethods
            // order wins; that order is not specified by the JDK. If neither name matches, the
            // loop ends and the method returns without sending anything.
            for (var m : source.getClass().getMethods()) {
                if (m.getName().equals("sendSystemMessage") && m.getParameterCount() == 1) { m.invoke(source, component); return; }
                // sendSuccess is given a Supplier that returns the component built above, and
                // false as its second argument.
                if (m.getName().equals("sendSuccess") && m.getParameterCount() == 2) { m.invoke(source, (Supplier<Component>) () -> component, false); return; }
            }
        } catch (ReflectiveOperationException e) { throw failure("send command message", e); }
    }

    public static void register(CommandDispatcher<?> dispatcher, LiteralArgumentBuilder<?> command) {
        try {
            for (var m : dispatcher.getClass().getMethods()) {
                // The first one-argument register method is invoked with the builder, whatever its
                // declared parameter type is.
                if (m.getName().equals("register") && m.getParameterCount() == 1) { m.invoke(dispatcher, command); return; }
            }
            throw new NoSuchMethodException("CommandDispatcher.register");
        } catch (ReflectiveOperationException e) { throw failure("register command", e); }
    }

    public static MinecraftServer server(ServerPlayer player) {
        try {
            // The player's own zero-argument getServer is preferred.
            Method m = findZeroArg(player.getClass(), "getServer");
            // A null or non-server result fails the instanceof test and falls through to the
            // level-based lookups below.
            if (m != null && m.invoke(player) instanceof MinecraftServer server) return server;
            // Each name is tried in order; the object that method returns is asked for its
            // zero-argument getServer, and the first MinecraftServer found is returned.
            for (String name : new String[] { "serverLevel", "level" }) {
                Method level = findZeroArg(player.getClass(), name);
                if (level == null) continue;
                Object value = level.invoke(player);
                if (value == null) continue;
                Method server = findZeroArg(value.getClass(), "getServer");
                if (server != null && server.invoke(value) instanceof MinecraftServer found) return found;
            }
            throw new NoSuchMethodException("MinecraftServer from ServerPlayer");
        } catch (ReflectiveOperationException e) { throw failure("find Minecraft server", e); }
    }

    public static MinecraftServer server(CommandSourceStack source) {
        try {
            Method m = findZeroArg(source.getClass(), "getServer");
            // Unlike the player variant there is no fallback: a missing getServer throws at once,
            // and a null result is returned as null.
            if (m == null) throw new NoSuchMethodException("CommandSourceStack.getServer");
            return (MinecraftServer) m.invoke(source);
        } catch (ReflectiveOperationException e) { throw failure("find command server", e); }
    }

    public static UUID uuid(ServerPlayer player) {
        try { return (UUID) player.getClass().getMethod("getUUID").invoke(player); }
        catch (ReflectiveOperationException e) { throw failure("read player UUID", e); }
    }

    /**
     * Any reflective failure returns the literal "Player" instead of throwing; a Component name is
     * turned into text, and any other value goes through String.valueOf.
     */
    public static String playerName(ServerPlayer player) {
        try {
            Object name = player.getClass().getMethod("getName").invoke(player);
            return name instanceof Component c ? text(c) : String.valueOf(name);
        } catch (ReflectiveOperationException e) { return "Player"; }
    }

    public static ItemStack held(ServerPlayer player) {
        try { return (ItemStack) player.getClass().getMethod("getMainHandItem").invoke(player); }
        catch (ReflectiveOperationException e) { throw failure("read held item", e); }
    }

    public static boolean isEmpty(ItemStack stack) {
        // Only a failed reflective call reaches the fallback, and for a non-null stack that
        // fallback reports "not empty".
        try { return (Boolean) stack.getClass().getMethod("isEmpty").invoke(stack); }
        catch (ReflectiveOperationException ignored) { return stack == null; }
    }

    public static ItemStack copy(ItemStack stack) {
        try { return (ItemStack) stack.getClass().getMethod("copy").invoke(stack); }
        catch (ReflectiveOperationException e) { throw failure("copy item", e); }
    }

    public static int count(ItemStack stack) {
        // If getCount cannot be called, the count is taken as 1.
        try { return ((Number) stack.getClass().getMethod("getCount").invoke(stack)).intValue(); }
        catch (ReflectiveOperationException ignored) { return 1; }
    }

    public static void setCount(ItemStack stack, int count) {
        try { stack.getClass().getMethod("setCount", int.class).invoke(stack, count); }
        catch (ReflectiveOperationException e) { throw failure("change item count", e); }
    }

    public static String itemName(ItemStack stack) {
        try {
            // When getHoverName cannot be called, the registry id from itemId is returned instead.
            Object name = stack.getClass().getMethod("getHoverName").invoke(stack);
            return name instanceof Component c ? text(c) : String.valueOf(name);
        } catch (ReflectiveOperationException ignored) { return itemId(stack); }
    }

    /**
     * Sets the stack's custom name data component, DataComponents.CUSTOM_NAME, to literal(name)
     * through the first two-argument set that takes that component type.
     */
    public static void nameItem(ItemStack stack, String name) {
        try {
            // CUSTOM_NAME is read as a static field, so the data component type object is fetched
            // at runtime.
            Object type = Class.forName("net.minecraft.core.component.DataComponents").getField("CUSTOM_NAME").get(null);
            for (var m : stack.getClass().getMethods()) {
                // Checking that the first parameter accepts the component type object picks the
                // set(type, value) overload over any other two-argument set.
                if (m.getName().equals("set") && m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(type)) {
                    m.invoke(stack, type, literal(name));
                    return;
                }
            }
            throw new NoSuchMethodException("ItemStack.set");
        } catch (ReflectiveOperationException e) { throw failure("name item", e); }
    }

    /**
     * Opens the provider's menu through the player's one-argument openMenu.
     */
    public static void openMenu(ServerPlayer player, MenuProvider provider) {
        try {
            for (var m : player.getClass().getMethods()) {
                // The first one-argument openMenu is used whatever its parameter type is.
                if (m.getName().equals("openMenu") && m.getParameterCount() == 1) { m.invoke(player, provider); return; }
            }
            throw new NoSuchMethodException("ServerPlayer.openMenu");
        } catch (ReflectiveOperationException e) { throw failure("open menu", e); }
    }

    /**
     * Returns true once an inventory add accepts the stack. Otherwise, or on any reflective
     * failure, the stack is dropped at the player and false is returned.
     */
    public static boolean give(ServerPlayer player, ItemStack stack) {
        try {
            Object inventory = player.getClass().getMethod("getInventory").invoke(player);
            for (var m : inventory.getClass().getMethods()) {
                if (m.getName().equals("add") && m.getParameterCount() == 1) {
                    Object added = m.invoke(inventory, stack);
                    // An add that returns Boolean false leaves the loop searching for further
                    // one-argument add overloads; an add returning a non-Boolean counts as
                    // success.
                    if (added instanceof Boolean b && !b) continue;
                    return true;
                }
            }
        } catch (ReflectiveOperationException ignored) { }
        // This point is also reached when no add succeeded, so the drop runs for any rejected
        // stack as well as for a reflective failure.
        drop(player, stack);
        return false;
    }

    /**
     * Offers the whole stack to the inventory's one-argument add. Returns true only when nothing
     * is left in the stack; whatever did not fit stays in it and nothing is dropped, so the caller
     * decides what happens to the rest.
     */
    public static boolean addToInventory(ServerPlayer player, ItemStack stack) {
        try {
            Object inventory = player.getClass().getMethod("getInventory").invoke(player);
            // Only the first one-argument add is tried; a non-Boolean return counts as not added.
            // The stack is checked for emptiness after the call, so true means every item went in.
            for (var m : inventory.getClass().getMethods())
                if (m.getName().equals("add") && m.getParameterCount() == 1)
                    return m.invoke(inventory, stack) instanceof Boolean added && added && isEmpty(stack);
            throw new NoSuchMethodException("Inventory.add");
        } catch (ReflectiveOperationException e) { throw failure("add item to inventory", e); }
    }

    public static void drop(ServerPlayer player, ItemStack stack) {
        try {
            for (var m : player.getClass().getMethods()) {
                if (!m.getName().equals("drop")) continue;
                Class<?>[] p = m.getParameterTypes();
                // Both recognised drop overloads are called with every boolean flag set to false.
                // If neither overload exists or a call fails, the method returns without dropping
                // anything.
                if (p.length == 2 && p[0].isAssignableFrom(stack.getClass()) && p[1] == boolean.class) {
                    m.invoke(player, stack, false);
                    return;
                }
                if (p.length == 3 && p[0].isAssignableFrom(stack.getClass()) && p[1] == boolean.class && p[2] == boolean.class) {
                    m.invoke(player, stack, false, false);
                    return;
                }
            }
        } catch (ReflectiveOperationException ignored) { }
    }

    public static Path worldRoot(MinecraftServer server) {
        try {
            Class<?> levelResource = Class.forName("net.minecraft.world.level.storage.LevelResource");
            // LevelResource.ROOT is read reflectively and passed to the first one-argument
            // getWorldPath, whose result is cast to Path.
            Object root = levelResource.getField("ROOT").get(null);
            for (var m : server.getClass().getMethods())
                if (m.getName().equals("getWorldPath") && m.getParameterCount() == 1)
                    return (Path) m.invoke(server, root);
            throw new NoSuchMethodException("MinecraftServer.getWorldPath");
        } catch (ReflectiveOperationException e) { throw failure("find world folder", e); }
    }

    public static ServerPlayer findPlayer(MinecraftServer server, String name) {
        try {
            Object list = server.getClass().getMethod("getPlayerList").invoke(server);
            // getPlayerByName is tried before getPlayer, and only overloads taking one String are
            // invoked. A null or non-player result moves the search on, and null is returned when
            // nothing matches or reflection fails.
            for (String methodName : new String[] { "getPlayerByName", "getPlayer" }) {
                for (var m : list.getClass().getMethods()) {
                    if (!m.getName().equals(methodName) || m.getParameterCount() != 1
                            || m.getParameterTypes()[0] != String.class) continue;
                    if (m.invoke(list, name) instanceof ServerPlayer player) return player;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) { return null; }
    }

    public static List<ServerPlayer> onlinePlayers(MinecraftServer server) {
        try {
            Object list = server.getClass().getMethod("getPlayerList").invoke(server);
            for (var m : list.getClass().getMethods()) {
                // The first zero-argument getPlayers whose result is a Collection is used; its
                // entries are copied and only ServerPlayer instances are kept.
                if (!m.getName().equals("getPlayers") || m.getParameterCount() != 0) continue;
                Object value = m.invoke(list);
                if (!(value instanceof Collection<?> collection)) continue;
                List<ServerPlayer> out = new ArrayList<>();
                for (Object entry : collection) if (entry instanceof ServerPlayer player) out.add(player);
                return out;
            }
        } catch (ReflectiveOperationException ignored) { }
        // On failure the result is an immutable empty list, while success gives a mutable
        // ArrayList, so callers should not modify the result.
        return List.of();
    }

    public static boolean isAdmin(CommandSourceStack source) {
        try {
            // When the source has hasPermission(int), its answer for level 2 is final and the
            // operator-list check below never runs.
            for (var m : source.getClass().getMethods())
                if (m.getName().equals("hasPermission") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == int.class)
                    return (Boolean) m.invoke(source, 2);
            Method getPlayer = findZeroArg(source.getClass(), "getPlayer");
            Object player = getPlayer == null ? null : getPlayer.invoke(source);
            // A source with no player, such as the server console, is treated as an admin; a
            // missing getPlayer method counts as no player.
            if (player == null) return true;
            // server(source) throws IllegalStateException on failure, which the
            // ReflectiveOperationException catch below does not intercept.
            MinecraftServer server = server(source);
            Object list = server.getClass().getMethod("getPlayerList").invoke(server);
            Object profile = player.getClass().getMethod("getGameProfile").invoke(player);
            // The player's game profile is checked with the first one-argument isOp on the player
            // list; false is returned if no such method exists or reflection fails.
            for (var m : list.getClass().getMethods())
                if (m.getName().equals("isOp") && m.getParameterCount() == 1)
                    return (Boolean) m.invoke(list, profile);
        } catch (ReflectiveOperationException ignored) { }
        return false;
    }

    public static ServerPlayer killer(LivingDeathEvent event) {
        try {
            Object source = event.getClass().getMethod("getSource").invoke(event);
            // The damage source's getEntity is checked before getDirectEntity, and the first
            // result that is a ServerPlayer is returned; otherwise null.
            for (String name : new String[] { "getEntity", "getDirectEntity" }) {
                Method m = findZeroArg(source.getClass(), name);
                if (m != null && m.invoke(source) instanceof ServerPlayer player) return player;
            }
            return null;
        } catch (ReflectiveOperationException e) { return null; }
    }

    public static Object deadEntity(LivingDeathEvent event) {
        // Returns null instead of throwing when getEntity cannot be invoked.
        try { return event.getClass().getMethod("getEntity").invoke(event); }
        catch (ReflectiveOperationException e) { return null; }
    }

    public static String entityId(Object entity) {
        // A null entity gets a fixed placeholder id instead of going through the registry.
        if (entity == null) return "minecraft:unknown";
        try {
            Object type = entity.getClass().getMethod("getType").invoke(entity);
            // The entity's type is looked up in BuiltInRegistries.ENTITY_TYPE with the first
            // one-argument getKey; String.valueOf turns a null key into the text "null".
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField("ENTITY_TYPE").get(null);
            for (var m : registry.getClass().getMethods())
                if (m.getName().equals("getKey") && m.getParameterCount() == 1)
                    return String.valueOf(m.invoke(registry, type));
        } catch (ReflectiveOperationException ignored) { }
        // Without a registry key, the lowercased simple class name is used, so a class named
        // Zombie yields "zombie".
        return entity.getClass().getSimpleName().toLowerCase();
    }

    public static String itemId(ItemStack stack) {
        try {
            Object item = stack.getClass().getMethod("getItem").invoke(stack);
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField("ITEM").get(null);
            // Same registry lookup as entityId, but in BuiltInRegistries.ITEM; a missing getKey or
            // any failure yields "minecraft:air".
            for (var m : registry.getClass().getMethods())
                if (m.getName().equals("getKey") && m.getParameterCount() == 1)
                    return String.valueOf(m.invoke(registry, item));
            return "minecraft:air";
        } catch (ReflectiveOperationException e) { return "minecraft:air"; }
    }

    public static ItemStack itemFromId(String id, int count) {
        try {
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField("ITEM").get(null);
            Object identifier = parseIdentifier(id);
            Object item = null;
            // getValue is tried before get, with only overloads that accept the parsed
            // identifier's class. An Optional result is unwrapped, and the first non-null item
            // stops both loops.
            for (String methodName : new String[] { "getValue", "get" }) {
                for (var m : registry.getClass().getMethods()) {
                    if (!m.getName().equals(methodName) || m.getParameterCount() != 1
                            || !m.getParameterTypes()[0].isAssignableFrom(identifier.getClass())) continue;
                    Object value = m.invoke(registry, identifier);
                    if (value instanceof Optional<?> optional) value = optional.orElse(null);
                    if (value != null) { item = value; break; }
                }
                if (item != null) break;
            }
            // An unknown id throws IllegalArgumentException directly; it is not a
            // ReflectiveOperationException, so it escapes without going through failure.
            if (item == null) throw new IllegalArgumentException("Unknown item " + id);
            // The first constructor taking (item, int) or (item) is used, in getConstructors
            // order. Counts are clamped to at least 1, so a count of 0 or -5 creates a stack of 1.
            for (Constructor<?> c : ItemStack.class.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 2 && p[1] == int.class && p[0].isAssignableFrom(item.getClass()))
                    return (ItemStack) c.newInstance(item, Math.max(1, count));
                if (p.length == 1 && p[0].isAssignableFrom(item.getClass())) {
                    ItemStack stack = (ItemStack) c.newInstance(item);
                    setCount(stack, Math.max(1, count));
                    return stack;
                }
            }
            throw new NoSuchMethodException("ItemStack item constructor");
        } catch (ReflectiveOperationException e) {
            throw failure("create item " + id, e);
        }
    }

    /**
     * Tries Identifier first, then ResourceLocation, resolving an id string through whichever
     * class loads.
     */
    private static Object parseIdentifier(String id) throws ReflectiveOperationException {
        for (String className : new String[] {
                "net.minecraft.resources.Identifier",
                "net.minecraft.resources.ResourceLocation"
        }) {
            // Static one-String factories are tried in the order tryParse, parse,
            // fromNamespaceAndPath, and a null result moves on to the next one. If none returns a
            // value, the private String constructor is forced accessible. Only
            // ClassNotFoundException or NoSuchMethodException moves on to the next class; any
            // other reflective error, such as an exception thrown by parse, propagates to the
            // caller.
            try {
                Class<?> type = Class.forName(className);
                for (String name : new String[] { "tryParse", "parse", "fromNamespaceAndPath" }) {
                    for (var m : type.getMethods()) {
                        if (!Modifier.isStatic(m.getModifiers()) || !m.getName().equals(name)
                                || m.getParameterCount() != 1 || m.getParameterTypes()[0] != String.class) continue;
                        Object value = m.invoke(null, id);
                        if (value != null) return value;
                    }
                }
                Constructor<?> ctor = type.getDeclaredConstructor(String.class);
                ctor.setAccessible(true);
                return ctor.newInstance(id);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) { }
        }
        throw new ClassNotFoundException("Identifier/ResourceLocation");
    }

    /**
     * Encodes the stack with ItemStack.CODEC and returns the resulting tag's toString.
     */
    public static String stackToSnbt(MinecraftServer server, ItemStack stack) {
        return invokeCodec(server, "encodeStart", stack).toString();
    }

    /**
     * The text is first parsed into an NBT tag, then decoded with the codec's parse and cast to
     * ItemStack.
     */
    public static ItemStack stackFromSnbt(MinecraftServer server, String snbt) {
        return (ItemStack) invokeCodec(server, "parse", parseSnbt(snbt));
    }

    /**
     * Uses registry-aware ops so the codec can resolve registry entries. The first two-argument
     * method with the given name is invoked with (ops, input), and its result is unwrapped to a
     * plain value.
     */
    private static Object invokeCodec(MinecraftServer server, String method, Object input) {
        try {
            Object codec = ItemStack.class.getField("CODEC").get(null);
            Object ops = registryOps(server);
            Method m = Arrays.stream(codec.getClass().getMethods())
                    .filter(c -> c.getName().equals(method) && c.getParameterCount() == 2)
                    .findFirst().orElseThrow(() -> new NoSuchMethodException("Codec." + method));
            return unwrapDataResult(m.invoke(codec, ops, input));
        } catch (ReflectiveOperationException e) { throw failure("serialize item stack", e); }
    }

    /**
     * Builds ops through RegistryOps.create(NbtOps.INSTANCE, server.registryAccess()), using the
     * first static two-argument create.
     */
    private static Object registryOps(MinecraftServer server) throws ReflectiveOperationException {
        Object access = server.getClass().getMethod("registryAccess").invoke(server);
        Object nbtOps = Class.forName("net.minecraft.nbt.NbtOps").getField("INSTANCE").get(null);
        Class<?> registryOps = Class.forName("net.minecraft.resources.RegistryOps");
        Method create = Arrays.stream(registryOps.getMethods())
                .filter(m -> Modifier.isStatic(m.getModifiers()))
                .filter(m -> m.getName().equals("create") && m.getParameterCount() == 2)
                .findFirst().orElseThrow(() -> new NoSuchMethodException("RegistryOps.create"));
        return create.invoke(null, nbtOps, access);
    }

    private static Object parseSnbt(String snbt) {
        try {
            Class<?> parser = Class.forName("net.minecraft.nbt.TagParser");
            // Names are tried in this order, and the first static one-String method is invoked; a
            // parse error surfaces as InvocationTargetException and is unwrapped by failure.
            for (String name : new String[] { "parseTag", "parseCompoundFully", "parseAnyTag" })
                for (var m : parser.getMethods())
                    if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name)
                            && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class)
                        return m.invoke(null, snbt);
            throw new NoSuchMethodException("TagParser string parser");
        } catch (ReflectiveOperationException e) { throw failure("parse saved item", e); }
    }

    /**
     * Supports three getOrThrow shapes: no arguments, a Consumer, or a boolean and a Consumer. The
     * consumers discard error text, so an error result surfaces only as the exception getOrThrow
     * throws.
     */
    private static Object unwrapDataResult(Object result) throws ReflectiveOperationException {
        for (var m : result.getClass().getMethods()) {
            if (!m.getName().equals("getOrThrow")) continue;
            if (m.getParameterCount() == 0) return m.invoke(result);
            if (m.getParameterCount() == 1 && Consumer.class.isAssignableFrom(m.getParameterTypes()[0])) {
                Consumer<String> none = message -> { };
                return m.invoke(result, none);
            }
            if (m.getParameterCount() == 2 && m.getParameterTypes()[0] == boolean.class
                    && Consumer.class.isAssignableFrom(m.getParameterTypes()[1])) {
                Consumer<String> none = message -> { };
                return m.invoke(result, false, none);
            }
        }
        // Reached only when no getOrThrow shape matched: resultOrPartial is used, and an empty
        // Optional makes this loop fall through to the final NoSuchMethodException.
        for (var m : result.getClass().getMethods()) {
            if (!m.getName().equals("resultOrPartial") || m.getParameterCount() != 1) continue;
            Consumer<String> none = message -> { };
            Object value = m.invoke(result, none);
            if (value instanceof Optional<?> optional && optional.isPresent()) return optional.get();
        }
        throw new NoSuchMethodException("DataResult value method");
    }

    public static int importLegacyBalances(MinecraftServer server, Path file, Map<UUID, Long> balances) {
        // A missing file imports nothing and leaves the map untouched.
        if (!Files.exists(file)) return 0;
        try {
            Class<?> nbtIo = Class.forName("net.minecraft.nbt.NbtIo");
            Object root = null;
            for (var m : nbtIo.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) || !m.getName().equals("readCompressed")) continue;
                Class<?>[] p = m.getParameterTypes();
                // readCompressed overloads taking a Path or an InputStream are both accepted. A
                // two-or-more-parameter form is called with file or stream plus
                // NbtAccounter.unlimitedHeap(); the first matching overload ends the search.
                if (p.length >= 1 && Path.class.isAssignableFrom(p[0])) {
                    root = p.length == 1 ? m.invoke(null, file)
                            : m.invoke(null, file, Class.forName("net.minecraft.nbt.NbtAccounter").getMethod("unlimitedHeap").invoke(null));
                    break;
                }
                if (p.length >= 1 && InputStream.class.isAssignableFrom(p[0])) {
                    // The stream is closed by try-with-resources right after the read.
                    try (var in = Files.newInputStream(file)) {
                        root = p.length == 1 ? m.invoke(null, in)
                                : m.invoke(null, in, Class.forName("net.minecraft.nbt.NbtAccounter").getMethod("unlimitedHeap").invoke(null));
                    }
                    break;
                }
            }
            // root stays null when no readCompressed overload matched, so the import counts
            // nothing.
            if (root == null) return 0;
            Object list = invokeNamed(root, new String[] { "getListOrEmpty" }, "balances");
            // getList with a key and element type is the fallback when getListOrEmpty is missing
            // or returns null.
            if (list == null) list = invokeNamed(root, new String[] { "getList" }, "balances", 10);
            if (list == null) return 0;
            int size = ((Number) list.getClass().getMethod("size").invoke(list)).intValue();
            int imported = 0;
            for (int i = 0; i < size; i++) {
                // Rows are read with getCompoundOrEmpty, falling back to getCompound; the boxed
                // index is unboxed by reflection to an int parameter.
                Object row = invokeNamed(list, new String[] { "getCompoundOrEmpty", "getCompound" }, i);
                if (row == null) continue;
                String id = stringValue(row, "uuid", "");
                long balance = longValue(row, "balance", EconomyStore.STARTING_WALLET);
                if (id.isBlank()) continue;
                // Negative stored balances become 0. A row with no "balance" key gets the starting
                // wallet where getLongOr is used, but whatever getLong returns where only that
                // exists. A malformed UUID throws and ends the whole import with 0.
                balances.put(UUID.fromString(id), Math.max(0, balance));
                imported++;
            }
            // Counts rows written, not distinct players: two rows with the same UUID leave one map
            // entry but return 2. Entries put before a later failure stay in the map even though 0
            // is returned.
            return imported;
        } catch (Exception ignored) { return 0; }
    }

    private static Object invokeNamed(Object target, String[] names, Object... args) throws ReflectiveOperationException {
        // Names are tried in order, and each method with that name and argument count is invoked
        // in turn. An IllegalArgumentException from mismatched argument types skips to the next
        // candidate, and the first completed call's result is returned even when it is null.
        for (String name : names)
            for (var m : target.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try { return m.invoke(target, args); } catch (IllegalArgumentException ignored) { }
        return null;
    }

    private static String stringValue(Object tag, String key, String fallback) throws ReflectiveOperationException {
        // getStringOr(key, fallback) is preferred; getString(key) is the fallback, and a null from
        // both gives fallback.
        Object value = invokeNamed(tag, new String[] { "getStringOr" }, key, fallback);
        if (value == null) value = invokeNamed(tag, new String[] { "getString" }, key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static long longValue(Object tag, String key, long fallback) throws ReflectiveOperationException {
        // Mirrors stringValue with getLongOr and getLong.
        Object value = invokeNamed(tag, new String[] { "getLongOr" }, key, fallback);
        if (value == null) value = invokeNamed(tag, new String[] { "getLong" }, key);
        // Any result that is not a Number, including null or an Optional, becomes the fallback.
        return value instanceof Number n ? n.longValue() : fallback;
    }

    private static Method findZeroArg(Class<?> type, String name) {
        // Includes inherited public methods and returns the first zero-argument match, or null so
        // callers can try alternatives.
        for (var m : type.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == 0) return m;
        return null;
    }

    private static IllegalStateException failure(String action, ReflectiveOperationException e) {
        // An InvocationTargetException is replaced by the exception the invoked method threw, so
        // the message and cause name the real error; for example, a NullPointerException inside
        // copy gives "Dino's Shop could not copy item: java.lang.NullPointerException".
        Throwable cause = e instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : e;
        return new IllegalStateException("Dino's Shop could not " + action + ": " + cause, cause);
    }
}
