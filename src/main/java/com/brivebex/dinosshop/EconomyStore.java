/*
 * Keeps one in-memory economy per running server (player accounts with wallet, bank and a capped
 * transaction log, market listings, auctions, and two integer-keyed stock maps) and persists it to
 * one binary file under the world root. get builds a store on the first request for a server. The
 * constructor loads the file, and only when no file exists afterward does it import legacy
 * balances and write a fresh file. The instance methods other than load and importLegacy are
 * synchronized on the store, so they share one lock. Changes reach disk only through save, which
 * settleExpired calls itself after closing any auction.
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
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class EconomyStore {
    /**
     * Every account created on demand starts with this wallet, including accounts created by plain
     * lookups such as wallet or bank.
     */
    static final long STARTING_WALLET = 1_000L;
    /**
     * Once the log grows past this size, transaction drops the oldest entries first, and load
     * reads at most this many per account.
     */
    static final int MAX_TRANSACTIONS = 100;

    private static final int MAGIC = 0x44535632; // DSV2
    private static final int VERSION = 1;
    /**
     * Upper bound on every record count read from the file; boundedCount rejects larger or
     * negative counts, which load treats as an unreadable file.
     */
    private static final int MAX_RECORDS = 1_000_000;
    /**
     * Guarded by the class lock that the static synchronized get holds; weak keys let an entry go
     * once its server is no longer referenced elsewhere.
     */
    private static final Map<MinecraftServer, EconomyStore> INSTANCES = new WeakHashMap<>();

    /**
     * Held weakly, so this store does not keep its own key in the weak map alive.
     */
    final WeakReference<MinecraftServer> server;
    final Path file;
    final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Insertion-ordered, so save writes listings in creation order and load rebuilds them in that
     * same order.
     */
    final Map<Long, Listing> listings = new LinkedHashMap<>();
    final Map<Long, Auction> auctions = new LinkedHashMap<>();
    /**
     * Written after the auctions and read back with put, so entries read from the file land in
     * whatever this map already holds.
     */
    final Map<Integer, Integer> dailyStocks = new HashMap<>();
    final Map<Integer, Integer> blackStocks = new HashMap<>();

    /**
     * load raises a stored value below 1 to 1.
     */
    long nextListingId = 1L;
    long nextAuctionId = 1L;
    /**
     * Long.MIN_VALUE marks a period that was never set; these values are only saved and loaded
     * here.
     */
    long dailyPeriod = Long.MIN_VALUE;
    long blackPeriod = Long.MIN_VALUE;

    /**
     * The order matters: load returns at once when the file is missing, and the file is created
     * only after the legacy import. The import therefore runs just once per world. A file that
     * exists but cannot be read does not trigger it.
     */
    private EconomyStore(MinecraftServer server) {
        this.server = new WeakReference<>(server);
        this.file = Compat.worldRoot(server).resolve("dinos_shop_universal_v1.dat");
        this.load();
        if (!Files.exists(file)) {
            this.importLegacy();
            this.save();
        }
    }

    /**
     * The constructor runs inside computeIfAbsent under the class lock, so load, import and first
     * save finish before any caller sees the store; if the constructor throws, nothing is stored.
     */
    public static synchronized EconomyStore get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, EconomyStore::new);
    }

    /**
     * Reentrant locking lets the other synchronized methods call this while already holding the
     * store's lock.
     */
    synchronized Account account(UUID id) {
        return accounts.computeIfAbsent(id, ignored -> new Account());
    }

    synchronized void remember(UUID id, String name) {
        Account account = account(id);
        // A null or blank name leaves the stored name as it was, but the account is still created.
        if (name != null && !name.isBlank()) account.knownName = name;
    }

    /**
     * Unlike account, this uses get and creates nothing; the fallback is the first eight
     * characters of the UUID text, the block before the first hyphen.
     */
    synchronized String knownName(UUID id) {
        Account account = accounts.get(id);
        if (account != null && account.knownName != null && !account.knownName.isBlank()) return account.knownName;
        return id.toString().substring(0, 8);
    }

    /**
     * Linear, case-insensitive scan returning null when nothing matches. If two accounts share a
     * name, the winner depends on HashMap iteration order.
     */
    synchronized UUID findKnownPlayer(String name) {
        for (var entry : accounts.entrySet()) {
            if (entry.getValue().knownName != null && entry.getValue().knownName.equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    synchronized long wallet(UUID id) { return account(id).wallet; }

    synchronized long bank(UUID id) { return account(id).bank; }

    /**
     * All or nothing: with a wallet of 1,000, a debit of 1,500 returns false and leaves the wallet
     * at 1,000.
     */
    synchronized boolean debitWallet(UUID id, long amount) {
        if (amount < 0L) return false;
        Account account = account(id);
        if (account.wallet < amount) return false;
        account.wallet -= amount;
        return true;
    }

    synchronized boolean creditWallet(UUID id, long amount) {
        if (amount < 0L) return false;
        Account account = account(id);
        // Since amount is non-negative here, Long.MAX_VALUE - amount cannot overflow, so this
        // refuses any credit that would push the wallet past Long.MAX_VALUE.
        if (account.wallet > Long.MAX_VALUE - amount) return false;
        account.wallet += amount;
        return true;
    }

    /**
     * Negative amounts are clamped to zero.
     */
    synchronized void setWallet(UUID id, long amount) { account(id).wallet = Math.max(0L, amount); }

    synchronized void setBank(UUID id, long amount) { account(id).bank = Math.max(0L, amount); }

    /**
     * Snapshots the wallet at call time as walletAfter, so callers change the wallet before
     * logging to make the snapshot include the change.
     */
    synchronized void transaction(UUID id, String description, long amount) {
        Account account = account(id);
        account.transactions.add(new Tx(System.currentTimeMillis(), description, amount, account.wallet));
        while (account.transactions.size() > MAX_TRANSACTIONS) account.transactions.remove(0);
    }

    /**
     * Interest is compounded once per elapsed UTC day, capped at 30 days. Each day adds 1 percent
     * of the bank, at least 1 and at most 10,000. Example: a bank of 5,000 after three days gains
     * 50, 50 and 51, for a total of 151 and a balance of 5,151. The first call only records today
     * and pays nothing.
     */
    synchronized Interest applyInterest(UUID id) {
        Account account = account(id);
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (account.lastInterestDay == Long.MIN_VALUE) {
            account.lastInterestDay = today;
            return new Interest(0L, 0, account.bank);
        }
        // A clock that moved backwards gives zero days and leaves lastInterestDay unchanged. More
        // than 30 days counts as 30, and the day still jumps to today, so the extra days are not
        // paid later.
        int days = (int) Math.min(30L, Math.max(0L, today - account.lastInterestDay));
        long total = 0L;
        for (int day = 0; day < days && account.bank > 0L; day++) {
            long interest = Math.min(10_000L, Math.max(1L, account.bank / 100L));
            // Stops compounding rather than overflowing the bank.
            if (account.bank > Long.MAX_VALUE - interest) break;
            account.bank += interest;
            total += interest;
        }
        // Advances even when the bank is zero and the loop paid nothing.
        if (days > 0) account.lastInterestDay = today;
        return new Interest(total, days, account.bank);
    }

    synchronized Daily claimDaily(UUID id) {
        Account account = account(id);
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (account.lastDailyDay == today) {
            return new Daily(false, 0, account.streak, account.wallet);
        }

        // The streak grows only when the last claim was yesterday. The Long.MIN_VALUE default
        // never matches, so a first claim starts at 1.
        account.streak = account.lastDailyDay == today - 1L ? account.streak + 1 : 1;
        // Streak 1 pays 225; the bonus stops growing at streak 30, which pays 950.
        long reward = 200L + Math.min(30, account.streak) * 25L;
        // Refused without crediting or marking today as claimed.
        if (account.wallet > Long.MAX_VALUE - reward) return new Daily(false, 0, account.streak, account.wallet);
        account.wallet += reward;
        account.lastDailyDay = today;
        // Logged after the credit so the entry's walletAfter includes the reward.
        transaction(id, "Daily reward (streak " + account.streak + ")", reward);
        return new Daily(true, reward, account.streak, account.wallet);
    }

    /**
     * Sorted by wallet plus bank, largest first, with the sum saturating at Long.MAX_VALUE. The
     * list is new, but its Account values are the store's own objects.
     */
    synchronized List<Map.Entry<UUID, Account>> richest() {
        List<Map.Entry<UUID, Account>> entries = new ArrayList<>(accounts.entrySet());
        entries.sort(Comparator.<Map.Entry<UUID, Account>>comparingLong(entry ->
                safeAdd(entry.getValue().wallet, entry.getValue().bank)).reversed());
        return entries;
    }

    synchronized void settleExpired() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Auction auction : auctions.values()) {
            // Only active auctions whose end time is now or past are settled; each is settled once
            // because its status changes below.
            if (auction.status != AuctionStatus.ACTIVE || auction.endTime > now) continue;
            if (auction.bidder == null) {
                auction.status = AuctionStatus.ENDED_NO_BID;
            } else {
                // Pays the seller the winning bid and logs the sale under the seller's account.
                creditWallet(auction.seller, auction.currentBid);
                transaction(auction.seller, "Auction #" + auction.id + " sold to " + auction.bidderName, auction.currentBid);
                auction.status = AuctionStatus.ENDED_SOLD;
            }
            changed = true;
        }
        if (changed) this.save();
    }

    /**
     * Fields are written in exactly the order load reads them, so both methods must change
     * together. Data goes to a temporary sibling first, and only a complete file replaces the old
     * one. An IOException is rethrown unchecked.
     */
    synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(nextListingId);
                out.writeLong(nextAuctionId);
                out.writeLong(dailyPeriod);
                out.writeLong(blackPeriod);

                out.writeInt(accounts.size());
                for (var entry : accounts.entrySet()) {
                    writeUuid(out, entry.getKey());
                    Account account = entry.getValue();
                    out.writeLong(account.wallet);
                    out.writeLong(account.bank);
                    out.writeLong(account.lastInterestDay);
                    out.writeLong(account.lastDailyDay);
                    out.writeInt(account.streak);
                    writeString(out, account.shopName);
                    writeString(out, account.knownName);
                    out.writeInt(account.transactions.size());
                    for (Tx tx : account.transactions) {
                        out.writeLong(tx.timestamp);
                        writeString(out, tx.description);
                        out.writeLong(tx.amount);
                        out.writeLong(tx.walletAfter);
                    }
                }

                out.writeInt(listings.size());
                for (Listing listing : listings.values()) {
                    out.writeLong(listing.id);
                    writeUuid(out, listing.seller);
                    writeString(out, listing.sellerName);
                    out.writeLong(listing.price);
                    out.writeLong(listing.createdAt);
                    writeString(out, listing.itemSnbt);
                }

                out.writeInt(auctions.size());
                for (Auction auction : auctions.values()) {
                    out.writeLong(auction.id);
                    writeUuid(out, auction.seller);
                    writeString(out, auction.sellerName);
                    out.writeLong(auction.startingBid);
                    out.writeLong(auction.currentBid);
                    // A presence flag precedes the optional bidder UUID; bidderName is always
                    // written, as empty text when null.
                    out.writeBoolean(auction.bidder != null);
                    if (auction.bidder != null) writeUuid(out, auction.bidder);
                    writeString(out, auction.bidderName);
                    out.writeLong(auction.endTime);
                    // Stored by ordinal, so reordering AuctionStatus constants would change the
                    // meaning of existing files.
                    out.writeInt(auction.status.ordinal());
                    writeString(out, auction.itemSnbt);
                }

                writeIntMap(out, dailyStocks);
                writeIntMap(out, blackStocks);
            }
            try {
                // An atomic move means the old file is replaced whole; if the file system refuses
                // atomic moves, a plain replacing move is used instead.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save Dino's Shop data", exception);
        }
    }

    /**
     * Called only from the constructor. A missing file leaves defaults. End of file keeps what was
     * read so far. Any other failure empties accounts, listings and auctions, keeps a copy of the
     * file and carries on.
     */
    private void load() {
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // A wrong magic number or version is handled like any other unreadable file below.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Unknown file header");
            nextListingId = Math.max(1L, in.readLong());
            nextAuctionId = Math.max(1L, in.readLong());
            dailyPeriod = in.readLong();
            blackPeriod = in.readLong();

            int accountCount = boundedCount(in.readInt());
            for (int index = 0; index < accountCount; index++) {
                UUID id = readUuid(in);
                Account account = new Account();
                // Negative stored balances and streaks are clamped to zero.
                account.wallet = Math.max(0L, in.readLong());
                account.bank = Math.max(0L, in.readLong());
                account.lastInterestDay = in.readLong();
                account.lastDailyDay = in.readLong();
                account.streak = Math.max(0, in.readInt());
                account.shopName = readString(in);
                account.knownName = readString(in);
                int transactions = Math.min(MAX_TRANSACTIONS, boundedCount(in.readInt()));
                for (int transaction = 0; transaction < transactions; transaction++) {
                    // Java evaluates arguments left to right, so this reads timestamp,
                    // description, amount and walletAfter in the order save wrote them.
                    account.transactions.add(new Tx(in.readLong(), readString(in), in.readLong(), in.readLong()));
                }
                accounts.put(id, account);
            }

            int listingCount = boundedCount(in.readInt());
            for (int index = 0; index < listingCount; index++) {
                long id = in.readLong();
                // Left-to-right evaluation again matches the written order: seller, name, price,
                // creation time, item text.
                listings.put(id, new Listing(id, readUuid(in), readString(in), in.readLong(), in.readLong(), readString(in)));
            }

            int auctionCount = boundedCount(in.readInt());
            for (int index = 0; index < auctionCount; index++) {
                long id = in.readLong();
                UUID seller = readUuid(in);
                String sellerName = readString(in);
                long startingBid = in.readLong();
                long currentBid = in.readLong();
                UUID bidder = in.readBoolean() ? readUuid(in) : null;
                String bidderName = readString(in);
                long endTime = in.readLong();
                int statusOrdinal = in.readInt();
                // An ordinal outside the enum's range loads as CANCELLED.
                AuctionStatus status = statusOrdinal >= 0 && statusOrdinal < AuctionStatus.values().length ? AuctionStatus.values()[statusOrdinal] : AuctionStatus.CANCELLED;
                String item = readString(in);
                auctions.put(id, new Auction(id, seller, sellerName, startingBid, currentBid, bidder, bidderName, endTime, status, item));
            }

            readIntMap(in, dailyStocks);
            readIntMap(in, blackStocks);
        } catch (EOFException ignored) {
            // A truncated file keeps whatever was read before its end.
        } catch (IOException | RuntimeException exception) {
            // Cleared because records read before the failure may already be in these maps.
            accounts.clear();
            listings.clear();
            auctions.clear();
            // The unreadable file is copied aside first, so the next save cannot destroy its data.
            Path kept = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
            try {
                Files.copy(file, kept, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                // If the copy fails, construction fails rather than letting a later save overwrite
                // the only copy.
                throw new IllegalStateException("Could not keep unreadable Dino's Shop data", copyFailure);
            }
            System.err.println("[Dino's Shop] Could not load " + file.getFileName() + " (" + exception.getMessage()
                    + "); starting empty and keeping the old file as " + kept.getFileName() + ".");
        }
    }

    /**
     * Compat fills the balance map and returns a count; with a positive count, each imported
     * balance overwrites the wallet of an account created with the default.
     */
    private void importLegacy() {
        Map<UUID, Long> balances = new HashMap<>();
        int imported = Compat.importLegacyBalances(server.get(), Compat.worldRoot(server.get()).resolve("dinos_shop.nbt"), balances);

        if (imported <= 0) return;
        for (var entry : balances.entrySet()) {
            Account account = account(entry.getKey());
            account.wallet = entry.getValue();
        }
    }

    /**
     * Saturates instead of wrapping: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE. Meant for a
     * non-negative right, since a negative right makes Long.MAX_VALUE - right overflow.
     */
    static long safeAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private static int boundedCount(int count) throws IOException {
        if (count < 0 || count > MAX_RECORDS) throw new IOException("Invalid record count " + count);
        return count;
    }

    /**
     * Most significant bits first, matching readUuid.
     */
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * Null is written as empty text, so null fields come back as empty strings. The 4,000,000-byte
     * limit matches readString, and the int length prefix avoids writeUTF's 65,535-byte limit.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 4_000_000) throw new IOException("String too large");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 4_000_000) throw new IOException("Invalid string length");
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static void writeIntMap(DataOutputStream out, Map<Integer, Integer> values) throws IOException {
        out.writeInt(values.size());
        for (var entry : values.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeInt(entry.getValue());
        }
    }

    /**
     * Count-prefixed key and value pairs; a repeated key keeps its last value.
     */
    private static void readIntMap(DataInputStream in, Map<Integer, Integer> target) throws IOException {
        int size = boundedCount(in.readInt());
        for (int index = 0; index < size; index++) target.put(in.readInt(), in.readInt());
    }

    /**
     * Long.MIN_VALUE in the two day fields means never, which applyInterest and claimDaily check
     * before comparing days.
     */
    static final class Account {
        long wallet = STARTING_WALLET;
        long bank = 0L;
        long lastInterestDay = Long.MIN_VALUE;
        long lastDailyDay = Long.MIN_VALUE;
        int streak = 0;
        String shopName = "";
        String knownName = "";
        final List<Tx> transactions = new ArrayList<>();
    }

    /**
     * One log entry; walletAfter is the wallet snapshot taken when transaction was called.
     */
    static final class Tx {
        final long timestamp;
        final String description;
        final long amount;
        final long walletAfter;
        Tx(long timestamp, String description, long amount, long walletAfter) {
            this.timestamp = timestamp;
            this.description = description;
            this.amount = amount;
            this.walletAfter = walletAfter;
        }
    }

    static final class Listing {
        final long id;
        final UUID seller;
        final String sellerName;
        final long price;
        final long createdAt;
        final String itemSnbt;
        Listing(long id, UUID seller, String sellerName, long price, long createdAt, String itemSnbt) {
            this.id = id;
            this.seller = seller;
            this.sellerName = sellerName;
            this.price = price;
            this.createdAt = createdAt;
            this.itemSnbt = itemSnbt;
        }
    }

    /**
     * Constant order is persisted via ordinals, and CANCELLED is also the fallback for unknown
     * values.
     */
    enum AuctionStatus { ACTIVE, ENDED_NO_BID, ENDED_SOLD, CLAIMED, CANCELLED }

    /**
     * Only the bid, bidder and status change after creation; a null bidderName is stored as empty
     * text.
     */
    static final class Auction {
        final long id;
        final UUID seller;
        final String sellerName;
        final long startingBid;
        long currentBid;
        UUID bidder;
        String bidderName;
        final long endTime;
        AuctionStatus status;
        final String itemSnbt;
        Auction(long id, UUID seller, String sellerName, long startingBid, long currentBid, UUID bidder, String bidderName, long endTime, AuctionStatus status, String itemSnbt) {
            this.id = id;
            this.seller = seller;
            this.sellerName = sellerName;
            this.startingBid = startingBid;
            this.currentBid = currentBid;
            this.bidder = bidder;
            this.bidderName = bidderName == null ? "" : bidderName;
            this.endTime = endTime;
            this.status = status;
            this.itemSnbt = itemSnbt;
        }
    }

    /**
     * Interest paid, days counted and the resulting bank balance.
     */
    record Interest(long amount, int days, long bankAfter) {}
    /**
     * claimed is false when today was already claimed or the reward would overflow the wallet.
     */
    record Daily(boolean claimed, long reward, int streak, long walletAfter) {}
}
