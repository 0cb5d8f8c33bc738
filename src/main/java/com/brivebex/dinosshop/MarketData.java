/*
 * Keeps one market store per running server: the list of item listings, every player's balance and
 * the next listing id, all kept in dinos_shop.dat under the world root. The constructor loads the
 * file once. Adding, buying and cancelling change memory first and then rewrite the whole file
 * through save. The public instance methods synchronize on the store, so only one call at a time
 * reads or changes the shared listings and balances.
 */
package com.brivebex.dinosshop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

public final class MarketData {
    private static final int FILE_MAGIC = 0x44534850; // DSHP
    private static final int FILE_VERSION = 1;
    /**
     * Upper bound on a count read from the file; checkedCount rejects anything larger, or
     * negative, before a loop runs that many times.
     */
    private static final int MAX_ENTRIES = 1_000_000;
    /**
     * Largest string, in UTF-8 bytes, that readString accepts or writeString writes: 16 × 1024 ×
     * 1024 = 16,777,216 bytes.
     */
    private static final int MAX_STRING_BYTES = 16 * 1024 * 1024;
    /**
     * Balance a player gets the first time getBalance sees their id.
     */
    private static final long STARTING_BALANCE = 1_000L;

    public enum PurchaseStatus { SUCCESS, NOT_FOUND, OWN_LISTING, NOT_ENOUGH_MONEY }

    /**
     * Outcome of purchase. balance is the buyer's balance after the attempt, and listing is null
     * only for NOT_FOUND.
     */
    public record PurchaseResult(PurchaseStatus status, MarketListing listing, long balance) {}

    /**
     * One instance per server, keyed weakly so a server with no other references can be collected
     * along with its data; only the static synchronized get touches it.
     */
    private static final Map<MinecraftServer, MarketData> INSTANCES = new WeakHashMap<>();

    /**
     * Held weakly, so this data does not keep its own key in the weak map alive.
     */
    private final WeakReference<MinecraftServer> server;
    private final Path file;
    private final List<MarketListing> listings = new ArrayList<>();
    private final Map<UUID, Long> balances = new HashMap<>();
    /**
     * Handed out by post-increment and written to the file, so ids keep rising across restarts
     * instead of reusing the ids of sold or cancelled listings.
     */
    private long nextListingId = 1L;

    private MarketData(MinecraftServer server) {
        this.server = new WeakReference<>(server);
        this.file = Compat.worldRoot(server).resolve("dinos_shop.dat");
        load();
    }

    public static synchronized MarketData get(MinecraftServer server) {
        // computeIfAbsent runs the constructor, and with it load, only on the first call for a
        // given server.
        return INSTANCES.computeIfAbsent(server, MarketData::new);
    }

    /**
     * Returns an unmodifiable snapshot, so callers can sort or page it after the lock is released
     * without seeing later changes.
     */
    public synchronized List<MarketListing> listings() { return List.copyOf(listings); }
    /**
     * An unknown player is given STARTING_BALANCE and recorded in the map, so that amount is
     * written out by the next save.
     */
    public synchronized long getBalance(UUID playerId) { return balances.computeIfAbsent(playerId, id -> STARTING_BALANCE); }

    public synchronized MarketListing addListing(UUID sellerId, String sellerName, long price, ItemStack stack) {
        MarketListing listing = new MarketListing(
                nextListingId++, sellerId, sellerName, price, stack.copy(), System.currentTimeMillis());
        listings.add(listing);
        // If saving fails, save throws and the exception reaches the caller.
        save();
        return listing;
    }

    public synchronized Optional<MarketListing> find(long id) {
        // Linear scan over all listings, returning the first one with the given id.
        return listings.stream().filter(listing -> listing.id() == id).findFirst();
    }

    public synchronized PurchaseResult purchase(long id, UUID buyerId) {
        MarketListing listing = find(id).orElse(null);
        // Checks run in order: missing listing, buyer is the seller, then funds. Each failure
        // returns without touching the listings or saving.
        if (listing == null) return new PurchaseResult(PurchaseStatus.NOT_FOUND, null, getBalance(buyerId));
        if (listing.sellerId().equals(buyerId)) return new PurchaseResult(PurchaseStatus.OWN_LISTING, listing, getBalance(buyerId));

        long buyerBalance = getBalance(buyerId);
        if (buyerBalance < listing.price()) {
            return new PurchaseResult(PurchaseStatus.NOT_ENOUGH_MONEY, listing, buyerBalance);
        }

        // Example: a buyer with 1,000 buying a listing priced 300 drops to 700 and the seller
        // gains 300. The seller's balance is read through getBalance, so a seller never seen
        // before starts from STARTING_BALANCE.
        balances.put(buyerId, buyerBalance - listing.price());
        balances.put(listing.sellerId(), getBalance(listing.sellerId()) + listing.price());
        // The listing is removed only after both balances are updated, and one save writes the
        // whole change.
        listings.removeIf(candidate -> candidate.id() == id);
        save();
        return new PurchaseResult(PurchaseStatus.SUCCESS, listing, buyerBalance - listing.price());
    }

    public synchronized Optional<MarketListing> cancel(long id, UUID sellerId) {
        MarketListing listing = find(id).orElse(null);
        // Only the seller who made a listing can cancel it; a different player and a missing id
        // both give an empty result.
        if (listing == null || !listing.sellerId().equals(sellerId)) return Optional.empty();
        listings.removeIf(candidate -> candidate.id() == id);
        save();
        return Optional.of(listing);
    }

    private void load() {
        // With no file yet, the store starts empty and ids start at 1.
        if (!Files.exists(file)) return;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            // Read order mirrors save: magic, version, next id, balances as (uuid high, uuid low,
            // amount), then listings.
            if (input.readInt() != FILE_MAGIC) throw new IOException("wrong file magic");
            if (input.readInt() != FILE_VERSION) throw new IOException("unsupported data version");

            // Clamped so that a zero or negative stored value never produces an id of 0 or below.
            nextListingId = Math.max(1L, input.readLong());
            int balanceCount = checkedCount(input.readInt());
            for (int i = 0; i < balanceCount; i++) {
                // Arguments are evaluated left to right, so the two UUID halves are read before
                // the amount, matching the write order.
                balances.put(new UUID(input.readLong(), input.readLong()), input.readLong());
            }

            int listingCount = checkedCount(input.readInt());
            for (int i = 0; i < listingCount; i++) {
                long id = input.readLong();
                UUID sellerId = new UUID(input.readLong(), input.readLong());
                String sellerName = readString(input);
                long price = input.readLong();
                long createdAt = input.readLong();
                String encodedStack = readString(input);
                try {
                    // A listing whose item text cannot be turned back into a stack, or that
                    // decodes to an empty stack, is skipped while the rest of the file still
                    // loads.
                    ItemStack stack = Compat.stackFromSnbt(server.get(), encodedStack);
                    if (!stack.isEmpty()) {
                        listings.add(new MarketListing(id, sellerId, sellerName, price, stack, createdAt));
                    }
                } catch (RuntimeException exception) {
                    System.err.println("[Dino's Shop] Skipped one unreadable listing: " + exception.getMessage());
                }
            }
        } catch (EOFException exception) {
            // A truncated file keeps every balance and listing read before it ended; the next save
            // rewrites the file from that partial state.
            System.err.println("[Dino's Shop] Market data was incomplete; loaded entries before the damaged part.");
        } catch (IOException | RuntimeException exception) {
            // The unreadable file is copied aside, so the next save cannot destroy its data.
            Path kept = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
            try {
                Files.copy(file, kept, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                // If the copy fails, the constructor throws, and get records no instance for this
                // server.
                throw new IllegalStateException("Could not keep unreadable market data", copyFailure);
            }
            // Entries read before the failure stay in memory.
            System.err.println("[Dino's Shop] Could not load market data: " + exception.getMessage()
                    + "; the old file is kept as " + kept.getFileName() + ".");
        }
    }

    private void save() {
        // The full file is written to a sibling .tmp first and then moved over the real file, so a
        // failed write leaves the previous file in place.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream output = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                output.writeInt(FILE_MAGIC);
                output.writeInt(FILE_VERSION);
                output.writeLong(nextListingId);
                output.writeInt(balances.size());
                for (Map.Entry<UUID, Long> balance : balances.entrySet()) {
                    output.writeLong(balance.getKey().getMostSignificantBits());
                    output.writeLong(balance.getKey().getLeastSignificantBits());
                    output.writeLong(balance.getValue());
                }
                output.writeInt(listings.size());
                for (MarketListing listing : listings) {
                    output.writeLong(listing.id());
                    output.writeLong(listing.sellerId().getMostSignificantBits());
                    output.writeLong(listing.sellerId().getLeastSignificantBits());
                    writeString(output, listing.sellerName());
                    output.writeLong(listing.price());
                    output.writeLong(listing.createdAt());
                    writeString(output, Compat.stackToSnbt(server.get(), listing.stack()));
                }
            }
            try {
                // An atomic replace is tried first. Where the file system cannot do one, a plain
                // replacing move is used instead.
                Files.move(temporary, file,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailure) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            // The temp file is removed on a best-effort basis, and the failure is rethrown
            // unchecked so callers such as addListing see it.
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
            throw new IllegalStateException("Could not save market data", exception);
        }
    }

    private static int checkedCount(int value) throws IOException {
        // A count that is negative or above MAX_ENTRIES raises IOException, so load handles the
        // file as unreadable rather than truncated.
        if (value < 0 || value > MAX_ENTRIES) throw new IOException("invalid entry count: " + value);
        return value;
    }

    private static String readString(DataInputStream input) throws IOException {
        // Strings are stored as an int byte length followed by that many UTF-8 bytes.
        int length = input.readInt();
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new IOException("invalid string length: " + length);
        }
        byte[] bytes = input.readNBytes(length);
        // A short read means the file ended mid-string. It is reported as EOFException, so load
        // handles it as truncation.
        if (bytes.length != length) throw new EOFException();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Checked on write so that every saved string can be read back under the same limit.
        if (bytes.length > MAX_STRING_BYTES) throw new IOException("saved item is too large");
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
