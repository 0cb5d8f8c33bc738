package com.brivebex.dinosshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.server.Main;

/**
 * The stand-in server of the README's start command, on a given world folder with this mod loaded
 * from its class folder, and what it prints.
 */
final class TestServer {
    static final String GREETING = "Dino's Shop loaded. Use /shop, /bank, /auction, /blackmarket, /servershop or /daily.";

    final Main main;
    private final List<String> output = new ArrayList<>();

    TestServer(Path world) {
        try {
            // Loads the mod from the folder DinosShop's class came from; every printed line goes
            // into output.
            main = new Main(Path.of(DinosShop.class.getProtectionDomain().getCodeSource().getLocation().toURI()), world, output::add);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the actions, one a line as on standard input, and returns what they printed.
     */
    List<String> run(String... actions) {
        int start = output.size();
        for (String action : actions) main.act(action);
        // A copy, since a subList view would break once more output is added.
        return new ArrayList<>(output.subList(start, output.size()));
    }

    EconomyStore store() {
        return EconomyStore.get(main.server);
    }

    EconomyStore.Account account(String name) {
        return store().account(uuid(name));
    }

    static UUID uuid(String name) {
        // The name-based UUID Minecraft gives offline players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void told(List<String> lines, String line) {
        assertTrue(lines.contains(line), () -> "expected \"" + line + "\" in " + lines);
    }

    /**
     * Writes the legacy dinos_shop.nbt with one row per uuid and balance.
     */
    static void writeLegacy(Path world, Object... uuidsAndBalances) throws IOException {
        ListBinaryTag.Builder<BinaryTag> rows = ListBinaryTag.builder();
        // Arguments alternate uuid and balance; a balance must be a boxed Long, as in 4242L, and a
        // uuid may be any string.
        for (int i = 0; i < uuidsAndBalances.length; i += 2) {
            rows.add(CompoundBinaryTag.builder().putString("uuid", String.valueOf(uuidsAndBalances[i]))
                    .putLong("balance", (Long) uuidsAndBalances[i + 1]).build());
        }
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("balances", rows.build()).build(),
                world.resolve("dinos_shop.nbt"), BinaryTagIO.Compression.GZIP);
    }
}
