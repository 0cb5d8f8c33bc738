/*
 * Runs the player economy of a NeoForge Minecraft server: wallet and bank balances, a player
 * market, confirmed payments, daily rewards, a daily server shop, a rotating black market,
 * auctions, admin wallet changes and coins for mob kills. Every player-facing entry point first
 * calls prepare, which records the player's name, settles expired auctions, pays any bank interest
 * and saves, and only then does the command's own work. Money moves inside synchronized blocks on
 * the shared EconomyStore: one side is debited first, the other credited, and the first step is
 * reversed if a later one fails; a transaction entry and a save follow. Pending payments live only
 * in a static in-memory map guarded by its own lock. Command methods return 1 on success and 0 on
 * failure.
 */
package com.brivebex.dinosshop;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class EconomyService {
    /**
     * Durations in milliseconds. PAYMENT_TTL is the 30 seconds promised in the payment prompt,
     * DAILY_MS is one day, and BLACK_MS is four hours. Dividing the current time in milliseconds
     * by DAILY_MS or BLACK_MS gives the index of the rotation period the shops are keyed by.
     */
    private static final long PAYMENT_TTL = 30_000L;
    private static final long DAILY_MS = 86_400_000L;
    private static final long BLACK_MS = 14_400_000L;

    /**
     * One pending payment per payer, keyed by the payer's UUID, so a new request replaces the
     * previous one. The map is a plain HashMap held in memory only, so every access synchronizes
     * on the map itself, and pending payments do not survive a restart.
     */
    private static final Map<UUID, PendingPayment> PAYMENTS = new HashMap<>();
    /**
     * Transaction times are shown in the server's default time zone. Day boundaries for rewards
     * and shops are computed in UTC elsewhere, so the two clocks can differ.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Holds static command handlers only and is never instantiated.
     */
    private EconomyService() {}

    /**
     * prepare runs first, so interest and expired auctions are settled before the greeting. The
     * daily reminder only compares days here; the reward itself is granted by claimDaily through
     * /daily.
     */
    static void onLogin(ServerPlayer player) {
        EconomyStore store = prepare(player);
        Compat.message(player,
                "Dino's Shop loaded. Use /shop, /bank, /auction, /blackmarket, /servershop or /daily.");
        EconomyStore.Account account = store.account(Compat.uuid(player));
        // The number of whole UTC days since the epoch, the same unit this comparison expects
        // lastDailyDay to use.
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (account.lastDailyDay != today) {
            Compat.message(player, "Your daily reward is ready: /daily");
        }
    }

    /**
     * The total is built with EconomyStore.safeAdd rather than a plain +, so the sum of two large
     * balances is not printed as a wrapped negative number.
     */
    static int balance(ServerPlayer player) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        long wallet = store.wallet(uuid);
        long bank = store.bank(uuid);
        Compat.message(player, "Wallet: $" + wallet + " | Bank: $" + bank
                + " | Total: $" + EconomyStore.safeAdd(wallet, bank));
        return 1;
    }

    /**
     * The tax is paid and the item encoded before anything is taken from the player. If the tax
     * cannot be paid or the item cannot be written as SNBT, the method returns with the held stack
     * untouched, and the tax is refunded on an encoding failure.
     */
    static int sell(ServerPlayer player, long askingPrice) {
        EconomyStore store = prepare(player);
        ItemStack held = Compat.held(player);
        if (held == null || Compat.isEmpty(held)) {
            Compat.message(player, "Hold the item stack you want to sell.");
            return 0;
        }
        // A copy is kept because the held stack is emptied below, while the copy still supplies
        // the name, count and rarity shown to the seller.
        ItemStack stack = Compat.copy(held);
        UUID seller = Compat.uuid(player);
        // Computed from the asking price before the lock is taken; a result of zero means the
        // listing is untaxed and no debit happens.
        long tax = PriceBook.tax(stack, askingPrice, store);

        synchronized (store) {
            // The tax > 0 test short-circuits, so an untaxed listing never calls debitWallet.
            if (tax > 0 && !store.debitWallet(seller, tax)) {
                Compat.message(player, "This overpriced listing has a $" + tax
                        + " tax, but your wallet is too low.");
                return 0;
            }

            String encoded;
            try {
                encoded = Compat.stackToSnbt(store.server.get(), stack);
            } catch (RuntimeException ex) {
                if (tax > 0) {
                    store.creditWallet(seller, tax);
                }
                Compat.message(player, "This item could not be saved safely and was not listed.");
                return 0;
            }

            // Setting the count of the stack in the player's hand to zero is what removes the
            // item. It happens only after the tax was taken and the SNBT was produced.
            Compat.setCount(held, 0);
            // Post-increment: this listing takes the current counter value and the counter
            // advances. Ids stay unique because every allocation happens while the store lock is
            // held.
            long id = store.nextListingId++;
            store.listings.put(id, new EconomyStore.Listing(
                    id, seller, Compat.playerName(player), askingPrice,
                    System.currentTimeMillis(), encoded));
            // The logged amount is the negated tax, so an untaxed listing records a zero-amount
            // entry.
            store.transaction(seller, "Listed " + Compat.itemName(stack) + " for $" + askingPrice, -tax);
            store.save();
            Compat.message(player, "Listed " + Compat.count(stack) + "x " + Compat.itemName(stack)
                    + " as #" + id + " for $" + askingPrice
                    + " [" + PriceBook.rarity(stack) + "]"
                    + (tax > 0 ? ". Overpricing tax: $" + tax : "."));
        }
        return 1;
    }

    /**
     * The listings are copied under the lock and then sorted, paged and decoded without it, so a
     * slow decode does not block other economy commands.
     */
    static int marketBrowse(ServerPlayer player, long requestedPage) {
        EconomyStore store = prepare(player);
        List<EconomyStore.Listing> listings;
        synchronized (store) {
            listings = new ArrayList<>(store.listings.values());
        }
        // Sorting by id gives a stable order whatever the map's iteration order, so page numbers
        // keep pointing at the same listings.
        listings.sort(Comparator.comparingLong(listing -> listing.id));

        int perPage = 8;
        // Ceiling division with at least one page. With 17 listings, (17 + 7) / 8 = 3 pages, and
        // an empty market still reports page 1/1.
        int pages = Math.max(1, (listings.size() + perPage - 1) / perPage);
        // The request is clamped into 1..pages before the cast, so huge or negative page numbers
        // fit in an int. Asking for page 5 of 3 shows page 3, which covers index 16 only.
        int page = (int) Math.max(1, Math.min(requestedPage, pages));
        Compat.message(player, "--- Player Market page " + page + "/" + pages + " ---");
        if (listings.isEmpty()) {
            Compat.message(player, "No listings. Hold an item and use /sell <price>.");
        }
        for (int index = (page - 1) * perPage;
                index < Math.min(listings.size(), page * perPage);
                index++) {
            EconomyStore.Listing listing = listings.get(index);
            // A listing whose item cannot be decoded is shown as a placeholder line, so one
            // damaged entry does not stop the rest of the page.
            try {
                ItemStack stack = Compat.stackFromSnbt(store.server.get(), listing.itemSnbt);
                Compat.message(player, "#" + listing.id + " | "
                        + Compat.count(stack) + "x " + Compat.itemName(stack)
                        + " | " + PriceBook.rarity(stack)
                        + " | $" + listing.price
                        + " | " + listing.sellerName);
            } catch (RuntimeException ex) {
                Compat.message(player, "#" + listing.id + " | unreadable saved item | $" + listing.price);
            }
        }
        Compat.message(player, "Buy: /shop buy <id> | Next page: /shop browse <page>");
        return 1;
    }

    /**
     * The whole purchase runs under the store lock, so two buyers cannot both take the same
     * listing. Checks run first, then buyer debit, seller credit and item decoding, and the
     * listing is removed only once all three have succeeded.
     */
    static int marketBuy(ServerPlayer buyer, long listingId) {
        EconomyStore store = prepare(buyer);
        UUID buyerId = Compat.uuid(buyer);
        synchronized (store) {
            EconomyStore.Listing listing = store.listings.get(listingId);
            if (listing == null) {
                Compat.message(buyer, "Listing #" + listingId + " does not exist.");
                return 0;
            }
            if (listing.seller.equals(buyerId)) {
                Compat.message(buyer, "You cannot buy your own listing.");
                return 0;
            }
            if (!store.debitWallet(buyerId, listing.price)) {
                Compat.message(buyer, "You need $" + listing.price + ", but have $"
                        + store.wallet(buyerId) + ".");
                return 0;
            }
            // When the seller cannot be credited, which the message reports as a full wallet, the
            // buyer's money is returned before exiting.
            if (!store.creditWallet(listing.seller, listing.price)) {
                store.creditWallet(buyerId, listing.price);
                Compat.message(buyer, "The seller's wallet is full. Purchase cancelled.");
                return 0;
            }

            ItemStack stack;
            try {
                stack = Compat.stackFromSnbt(store.server.get(), listing.itemSnbt);
            } catch (RuntimeException ex) {
                // Decoding comes after the money moved, so both transfers are undone in reverse:
                // the seller gives the price back and the buyer is credited.
                store.debitWallet(listing.seller, listing.price);
                store.creditWallet(buyerId, listing.price);
                Compat.message(buyer, "The saved item is damaged. Purchase cancelled.");
                return 0;
            }

            // Removed only after a successful decode, so a listing whose item is damaged stays in
            // the market.
            store.listings.remove(listingId);
            // The inventory takes the items out of the stack it is given, so it gets a copy and
            // the lines below still name what was bought.
            Compat.give(buyer, Compat.copy(stack));
            store.transaction(buyerId, "Bought " + Compat.itemName(stack) + " from "
                    + listing.sellerName, -listing.price);
            store.transaction(listing.seller, "Sold " + Compat.itemName(stack)
                    + " to " + Compat.playerName(buyer), listing.price);
            store.save();
            Compat.message(buyer, "Bought " + Compat.count(stack) + "x "
                    + Compat.itemName(stack) + " for $" + listing.price + ".");
            // The seller is looked up by the name stored on the listing and is told only if a
            // player by that name is online.
            ServerPlayer seller = Compat.findPlayer(store.server.get(), listing.sellerName);
            if (seller != null) {
                Compat.message(seller, Compat.playerName(buyer) + " bought your listing #"
                        + listingId + " for $" + listing.price + ".");
            }
            return 1;
        }
    }

    /**
     * The item is handed back before the listing is removed. If the saved item cannot be decoded,
     * the listing stays and nothing is given.
     */
    static int marketCancel(ServerPlayer player, long listingId) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            EconomyStore.Listing listing = store.listings.get(listingId);
            if (listing == null || !listing.seller.equals(uuid)) {
                Compat.message(player, "That listing does not exist or is not yours.");
                return 0;
            }
            try {
                Compat.give(player, Compat.stackFromSnbt(store.server.get(), listing.itemSnbt));
            } catch (RuntimeException ex) {
                Compat.message(player, "The saved item could not be restored, so the listing was kept.");
                return 0;
            }
            store.listings.remove(listingId);
            // A zero amount logs the cancellation without changing any balance.
            store.transaction(uuid, "Cancelled listing #" + listingId, 0);
            store.save();
            Compat.message(player, "Cancelled listing #" + listingId + " and returned the item.");
            return 1;
        }
    }

    /**
     * Only records the request; no money moves until confirmPayment. The recipient must be online
     * now, and is looked up again by name and UUID at confirmation.
     */
    static int requestPayment(ServerPlayer player, String targetName, long amount) {
        EconomyStore store = prepare(player);
        ServerPlayer target = Compat.findPlayer(store.server.get(), targetName);
        if (target == null) {
            Compat.message(player, "That player is not online.");
            return 0;
        }
        UUID payer = Compat.uuid(player);
        UUID recipient = Compat.uuid(target);
        if (payer.equals(recipient)) {
            Compat.message(player, "You cannot pay yourself.");
            return 0;
        }
        // Read without the store lock as early feedback only. The balance is enforced again by
        // debitWallet when the payment is confirmed.
        if (store.wallet(payer) < amount) {
            Compat.message(player, "You only have $" + store.wallet(payer) + ".");
            return 0;
        }
        // The deadline is absolute: the current time plus 30,000 ms.
        synchronized (PAYMENTS) {
            PAYMENTS.put(payer, new PendingPayment(recipient, Compat.playerName(target),
                    amount, System.currentTimeMillis() + PAYMENT_TTL));
        }
        Compat.message(player, "Send $" + amount + " to " + Compat.playerName(target)
                + "? Use /payconfirm within 30 seconds.");
        return 1;
    }

    /**
     * The pending entry is removed before any check, so every confirm attempt consumes it, whether
     * it succeeds, has expired or finds the recipient offline.
     */
    static int confirmPayment(ServerPlayer player) {
        EconomyStore store = prepare(player);
        UUID payer = Compat.uuid(player);
        PendingPayment pending;
        synchronized (PAYMENTS) {
            pending = PAYMENTS.remove(payer);
        }
        // A deadline strictly earlier than the current time counts as expired, so a confirm in the
        // exact expiry millisecond still goes through.
        if (pending == null || pending.expiresAt < System.currentTimeMillis()) {
            Compat.message(player, "There is no active payment to confirm.");
            return 0;
        }
        ServerPlayer recipient = Compat.findPlayer(store.server.get(), pending.targetName);
        // The UUID comparison makes sure the stored name has not come to resolve to a different
        // online player since the request.
        if (recipient == null || !Compat.uuid(recipient).equals(pending.target)) {
            Compat.message(player, "The recipient is no longer online.");
            return 0;
        }
        // Debit then credit under the store lock; a failed credit returns the amount to the payer,
        // so money is never lost or created.
        synchronized (store) {
            if (!store.debitWallet(payer, pending.amount)) {
                Compat.message(player, "Your balance is now too low.");
                return 0;
            }
            if (!store.creditWallet(pending.target, pending.amount)) {
                store.creditWallet(payer, pending.amount);
                Compat.message(player, "The recipient's wallet is full.");
                return 0;
            }
            store.transaction(payer, "Paid " + pending.targetName, -pending.amount);
            store.transaction(pending.target,
                    "Received from " + Compat.playerName(player), pending.amount);
            store.save();
        }
        // The balances in these messages are read after the lock is released, so they can already
        // include later changes.
        Compat.message(player, "Sent $" + pending.amount + " to " + pending.targetName
                + ". New balance: $" + store.wallet(payer));
        Compat.message(recipient, "Received $" + pending.amount + " from "
                + Compat.playerName(player) + ". New balance: $" + store.wallet(pending.target));
        return 1;
    }

    /**
     * Removing a missing key is harmless, so this reports a cancellation even when nothing was
     * pending.
     */
    static int cancelPayment(ServerPlayer player) {
        synchronized (PAYMENTS) {
            PAYMENTS.remove(Compat.uuid(player));
        }
        Compat.message(player, "Payment cancelled.");
        return 1;
    }

    /**
     * claimDaily decides whether a reward is due and records the claim. Saving happens before the
     * claimed check, so it runs on both paths.
     */
    static int daily(ServerPlayer player) {
        EconomyStore store = prepare(player);
        synchronized (store) {
            EconomyStore.Daily daily = store.claimDaily(Compat.uuid(player));
            store.save();
            if (!daily.claimed()) {
                Compat.message(player, "You already claimed today's reward. Current streak: "
                        + daily.streak());
                return 0;
            }
            Compat.message(player, "Daily reward: $" + daily.reward()
                    + " | Streak: " + daily.streak()
                    + " | Wallet: $" + daily.walletAfter());
            return 1;
        }
    }

    /**
     * The interest terms are fixed text. The amounts come from applyInterest, which prepare has
     * already run for this player.
     */
    static int bankShow(ServerPlayer player) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        Compat.message(player, "Bank: $" + store.bank(uuid)
                + " | Wallet: $" + store.wallet(uuid)
                + " | Interest: 1% per day, max $10,000/day and 30 missed days.");
        return 1;
    }

    /**
     * The wallet is debited first, then the bank is checked for room. On overflow the amount goes
     * back to the wallet, so the total is unchanged.
     */
    static int bankDeposit(ServerPlayer player, long amount) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            if (!store.debitWallet(uuid, amount)) {
                Compat.message(player, "Not enough money in your wallet.");
                return 0;
            }
            EconomyStore.Account account = store.account(uuid);
            // Written as a subtraction so the check itself cannot overflow. With bank =
            // Long.MAX_VALUE - 5 and amount 10, the bank exceeds Long.MAX_VALUE - 10, so the
            // deposit is refunded.
            if (account.bank > Long.MAX_VALUE - amount) {
                store.creditWallet(uuid, amount);
                Compat.message(player, "Your bank account is full.");
                return 0;
            }
            account.bank += amount;
            // Logged as negative because the transaction log tracks the wallet, which this deposit
            // reduces.
            store.transaction(uuid, "Bank deposit", -amount);
            store.save();
            Compat.message(player, "Deposited $" + amount + ". Bank: $" + account.bank
                    + " | Wallet: $" + account.wallet);
            return 1;
        }
    }

    /**
     * Both limits are checked before either field changes, so unlike a deposit no rollback is
     * needed. The account fields are changed directly instead of going through debitWallet and
     * creditWallet.
     */
    static int bankWithdraw(ServerPlayer player, long amount) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            EconomyStore.Account account = store.account(uuid);
            if (account.bank < amount || account.wallet > Long.MAX_VALUE - amount) {
                Compat.message(player, "Not enough bank money, or your wallet is full.");
                return 0;
            }
            account.bank -= amount;
            account.wallet += amount;
            store.transaction(uuid, "Bank withdrawal", amount);
            store.save();
            Compat.message(player, "Withdrew $" + amount + ". Bank: $" + account.bank
                    + " | Wallet: $" + account.wallet);
            return 1;
        }
    }

    static int baltop(ServerPlayer player) {
        EconomyStore store = prepare(player);
        // The order comes from richest(). At most the first ten entries are printed, each total
        // summed with EconomyStore.safeAdd.
        List<Map.Entry<UUID, EconomyStore.Account>> top = store.richest();
        Compat.message(player, "--- Top Richest Players ---");
        for (int index = 0; index < Math.min(10, top.size()); index++) {
            Map.Entry<UUID, EconomyStore.Account> entry = top.get(index);
            EconomyStore.Account account = entry.getValue();
            Compat.message(player, (index + 1) + ". " + store.knownName(entry.getKey())
                    + " — $" + EconomyStore.safeAdd(account.wallet, account.bank));
        }
        if (top.isEmpty()) {
            Compat.message(player, "No economy accounts yet.");
        }
        return 1;
    }

    /**
     * Reads the held stack without copying or changing it. The price range comes from PriceBook
     * and is presented as a fair total for the whole stack.
     */
    static int rarity(ServerPlayer player) {
        EconomyStore store = prepare(player);
        ItemStack stack = Compat.held(player);
        if (stack == null || Compat.isEmpty(stack)) {
            Compat.message(player, "Hold an item to check its rarity and price.");
            return 0;
        }
        long low = PriceBook.low(stack, store);
        long high = PriceBook.high(stack, store);
        Compat.message(player, Compat.count(stack) + "x " + Compat.itemName(stack)
                + " | " + PriceBook.rarity(stack)
                + " | Suggested fair total: $" + low + "–$" + high);
        return 1;
    }

    /**
     * Copies this player's transactions under the lock, sorts them newest first and pages them
     * eight at a time with the same ceiling and clamping arithmetic as the market.
     */
    static int transactions(ServerPlayer player, long requestedPage) {
        EconomyStore store = prepare(player);
        List<EconomyStore.Tx> transactions;
        synchronized (store) {
            transactions = new ArrayList<>(store.account(Compat.uuid(player)).transactions);
        }
        // The lambda parameter needs an explicit type because Java cannot infer it through the
        // chained reversed() call. Reversing puts the highest timestamp first.
        transactions.sort(Comparator.comparingLong((EconomyStore.Tx tx) -> tx.timestamp).reversed());
        int perPage = 8;
        int pages = Math.max(1, (transactions.size() + perPage - 1) / perPage);
        int page = (int) Math.max(1, Math.min(requestedPage, pages));
        Compat.message(player, "--- Transactions " + page + "/" + pages + " ---");
        for (int index = (page - 1) * perPage;
                index < Math.min(transactions.size(), page * perPage);
                index++) {
            EconomyStore.Tx tx = transactions.get(index);
            Compat.message(player, TIME.format(Instant.ofEpochMilli(tx.timestamp))
                    + " | " + tx.description + " | " + signed(tx.amount)
                    + " | Wallet $" + tx.walletAfter);
        }
        if (transactions.isEmpty()) {
            Compat.message(player, "No transactions yet.");
        }
        return 1;
    }

    /**
     * A null or blank input ends up stored as an empty string, which shopName then replaces with
     * the player's name plus "'s Shop". Longer names are cut to their first 32 characters after
     * trimming.
     */
    static int setShopName(ServerPlayer player, String name) {
        EconomyStore store = prepare(player);
        String cleanName = name == null ? "" : name.trim();
        if (cleanName.length() > 32) {
            cleanName = cleanName.substring(0, 32);
        }
        synchronized (store) {
            store.account(Compat.uuid(player)).shopName = cleanName;
            store.save();
        }
        Compat.message(player, "Your shop is now named: "
                + shopName(store, Compat.uuid(player)));
        return 1;
    }

    /**
     * The seller is first looked up among remembered names, and an online player with that name
     * takes precedence. Listings are walked under the lock in map order, and the count includes
     * listings whose item fails to decode, so a shop holding only damaged listings prints neither
     * items nor the empty notice.
     */
    static int playerShopBrowse(ServerPlayer browser, String targetName) {
        EconomyStore store = prepare(browser);
        UUID seller = store.findKnownPlayer(targetName);
        ServerPlayer online = Compat.findPlayer(store.server.get(), targetName);
        if (online != null) {
            seller = Compat.uuid(online);
        }
        if (seller == null) {
            Compat.message(browser, "No known player named " + targetName + ".");
            return 0;
        }
        Compat.message(browser, "--- " + shopName(store, seller) + " ---");
        int count = 0;
        synchronized (store) {
            for (EconomyStore.Listing listing : store.listings.values()) {
                if (!listing.seller.equals(seller)) {
                    continue;
                }
                count++;
                try {
                    ItemStack stack = Compat.stackFromSnbt(store.server.get(), listing.itemSnbt);
                    Compat.message(browser, "#" + listing.id + " | " + Compat.count(stack)
                            + "x " + Compat.itemName(stack) + " | $" + listing.price
                            + " | " + PriceBook.rarity(stack));
                } catch (RuntimeException ignored) {
                    // Skip a damaged listing instead of crashing a shop view.
                }
            }
        }
        if (count == 0) {
            Compat.message(browser, "This shop currently has no listings.");
        }
        Compat.message(browser, "Buy with /playershop buy <listing>.");
        return 1;
    }

    /**
     * Reuses the browse view with the name prepare just remembered for this player.
     */
    static int playerShopMine(ServerPlayer player) {
        EconomyStore store = prepare(player);
        return playerShopBrowse(player, store.knownName(Compat.uuid(player)));
    }

    /**
     * The day index selects the offers and ensureOffers refills stock when a new day begins. Each
     * stock value is then read under its own short lock while the list is printed.
     */
    static int showServerShop(ServerPlayer player) {
        EconomyStore store = prepare(player);
        long day = System.currentTimeMillis() / DAILY_MS;
        List<PriceBook.Offer> offers = PriceBook.dailyOffers(day);
        synchronized (store) {
            ensureOffers(store, false, day, offers);
        }
        Compat.message(player, "--- Daily Server Shop ---");
        for (PriceBook.Offer offer : offers) {
            int stock;
            synchronized (store) {
                // A slot with no stock entry is shown as zero stock.
                stock = store.dailyStocks.getOrDefault(offer.slot(), 0);
            }
            Compat.message(player, offer.slot() + ". " + offer.count() + "x "
                    + friendly(offer.itemId()) + " | $" + offer.price()
                    + " | Stock " + stock);
        }
        Compat.message(player, "Buy: /servershop buy <slot> | Changes daily.");
        return 1;
    }

    static int buyServerShop(ServerPlayer player, long slot) {
        return buyRotating(player, (int) slot, false);
    }

    /**
     * The same flow as the daily shop, keyed by four-hour windows and using the black market's
     * separate stock map and period field.
     */
    static int showBlackMarket(ServerPlayer player) {
        EconomyStore store = prepare(player);
        long window = System.currentTimeMillis() / BLACK_MS;
        List<PriceBook.Offer> offers = PriceBook.blackOffers(window);
        synchronized (store) {
            ensureOffers(store, true, window, offers);
        }
        // Time left until the next four-hour boundary. If the current time modulo BLACK_MS is
        // 14,000,000, then 400,000 ms remain, shown as 6 minutes; anything under a minute is shown
        // as 1.
        long remaining = BLACK_MS - (System.currentTimeMillis() % BLACK_MS);
        Compat.message(player, "--- Black Market (rotates in about "
                + Math.max(1, remaining / 60_000L) + " min) ---");
        for (PriceBook.Offer offer : offers) {
            int stock;
            synchronized (store) {
                stock = store.blackStocks.getOrDefault(offer.slot(), 0);
            }
            Compat.message(player, offer.slot() + ". " + offer.count() + "x "
                    + friendly(offer.itemId()) + " | $" + offer.price()
                    + " | Stock " + stock);
        }
        Compat.message(player, "Buy: /blackmarket buy <slot>");
        return 1;
    }

    static int buyBlackMarket(ServerPlayer player, long slot) {
        return buyRotating(player, (int) slot, true);
    }

    /**
     * Works out the period and offers again rather than trusting an earlier view, so a purchase
     * made just after a rotation uses the new offers. The slot must exist in the current offer
     * list; the wallet is debited before the item is made, and stock is decremented only after the
     * item exists.
     */
    private static int buyRotating(ServerPlayer player, int slot, boolean blackMarket) {
        EconomyStore store = prepare(player);
        long period = System.currentTimeMillis() / (blackMarket ? BLACK_MS : DAILY_MS);
        List<PriceBook.Offer> offers = blackMarket
                ? PriceBook.blackOffers(period) : PriceBook.dailyOffers(period);
        PriceBook.Offer offer = offers.stream()
                .filter(candidate -> candidate.slot() == slot)
                .findFirst()
                .orElse(null);
        if (offer == null) {
            Compat.message(player, "That offer slot does not exist.");
            return 0;
        }
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            // Called under the lock before stock is read, so a period that rolled over since the
            // last view resets stock before this purchase counts against it.
            ensureOffers(store, blackMarket, period, offers);
            Map<Integer, Integer> stocks =
                    blackMarket ? store.blackStocks : store.dailyStocks;
            int stock = stocks.getOrDefault(slot, 0);
            if (stock <= 0) {
                Compat.message(player, "That offer is sold out.");
                return 0;
            }
            if (!store.debitWallet(uuid, offer.price())) {
                Compat.message(player, "You need $" + offer.price() + ".");
                return 0;
            }
            ItemStack stack;
            try {
                stack = Compat.itemFromId(offer.itemId(), offer.count());
            } catch (RuntimeException ex) {
                // An item id that cannot be turned into a stack refunds the price, and stock is
                // not touched.
                store.creditWallet(uuid, offer.price());
                Compat.message(player, "This item does not exist in your Minecraft version.");
                return 0;
            }
            // Stock is only decremented after the item stack was created.
            stocks.put(slot, stock - 1);
            Compat.give(player, stack);
            store.transaction(uuid, "Bought from "
                    + (blackMarket ? "Black Market" : "Daily Server Shop")
                    + ": " + offer.count() + "x " + friendly(offer.itemId()),
                    -offer.price());
            store.save();
            Compat.message(player, "Bought " + offer.count() + "x "
                    + friendly(offer.itemId()) + " for $" + offer.price() + ".");
            return 1;
        }
    }

    /**
     * settleExpired runs first so auctions past their end show their settled status. Claimed and
     * cancelled auctions are hidden; active and ended but unclaimed ones are listed.
     */
    static int auctionList(ServerPlayer player) {
        EconomyStore store = prepare(player);
        store.settleExpired();
        Compat.message(player, "--- Auction House ---");
        int count = 0;
        synchronized (store) {
            for (EconomyStore.Auction auction : store.auctions.values()) {
                if (auction.status == EconomyStore.AuctionStatus.CLAIMED
                        || auction.status == EconomyStore.AuctionStatus.CANCELLED) {
                    continue;
                }
                count++;
                String item = "saved item";
                try {
                    ItemStack stack = Compat.stackFromSnbt(store.server.get(), auction.itemSnbt);
                    item = Compat.count(stack) + "x " + Compat.itemName(stack);
                } catch (RuntimeException ignored) {}
                // Whole minutes left, rounded down and never negative: 150,000 ms remaining shows
                // as 2 min.
                long remaining = Math.max(0,
                        (auction.endTime - System.currentTimeMillis()) / 60_000L);
                // Until someone bids, the starting bid is shown, because currentBid begins at 0.
                long displayed = auction.bidder == null
                        ? auction.startingBid : auction.currentBid;
                Compat.message(player, "#" + auction.id + " | " + item
                        + " | $" + displayed + " | " + auction.sellerName
                        + " | " + auction.status
                        + (auction.status == EconomyStore.AuctionStatus.ACTIVE
                            ? " | " + remaining + " min" : ""));
            }
        }
        if (count == 0) {
            Compat.message(player, "No active or claimable auctions.");
        }
        Compat.message(player, "Start: /auction start <startingBid> <minutes>"
                + " | Bid: /auction bid <id> <amount> | /auction claim");
        return 1;
    }

    /**
     * The item is copied and encoded before the lock is taken; the held stack is emptied only
     * after encoding succeeded, so a failure leaves the player's item in place.
     */
    static int auctionStart(ServerPlayer player, long startingBid, long minutes) {
        EconomyStore store = prepare(player);
        ItemStack held = Compat.held(player);
        if (held == null || Compat.isEmpty(held)) {
            Compat.message(player, "Hold the stack you want to auction.");
            return 0;
        }
        ItemStack stack = Compat.copy(held);
        String encoded;
        try {
            encoded = Compat.stackToSnbt(store.server.get(), stack);
        } catch (RuntimeException ex) {
            Compat.message(player, "This item could not be saved safely.");
            return 0;
        }
        synchronized (store) {
            Compat.setCount(held, 0);
            long id = store.nextAuctionId++;
            // The duration is clamped to 1..1440 minutes, at most one day: 0 becomes 1 and 5000
            // becomes 1440.
            long duration = Math.max(1L, Math.min(1_440L, minutes));
            long end = System.currentTimeMillis() + duration * 60_000L;
            // A new auction starts with currentBid 0, no bidder and an empty bidder name, and ends
            // at the computed end time.
            EconomyStore.Auction auction = new EconomyStore.Auction(
                    id, Compat.uuid(player), Compat.playerName(player),
                    startingBid, 0, null, "", end,
                    EconomyStore.AuctionStatus.ACTIVE, encoded);
            store.auctions.put(id, auction);
            store.transaction(Compat.uuid(player),
                    "Started auction #" + id + " for " + Compat.itemName(stack), 0);
            store.save();
            Compat.message(player, "Started auction #" + id + " for "
                    + Compat.count(stack) + "x " + Compat.itemName(stack)
                    + " at $" + startingBid + " for " + duration + " minutes.");
        }
        return 1;
    }

    /**
     * Bids are held in escrow: the full amount leaves the bidder's wallet at once, and the
     * previous leader is refunded their bid. When the current leader raises their own bid, they
     * pay the new amount and get their old bid back.
     */
    static int auctionBid(ServerPlayer player, long id, long amount) {
        EconomyStore store = prepare(player);
        store.settleExpired();
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            EconomyStore.Auction auction = store.auctions.get(id);
            if (auction == null || auction.status != EconomyStore.AuctionStatus.ACTIVE
                    || auction.endTime <= System.currentTimeMillis()) {
                Compat.message(player, "That auction is not active.");
                return 0;
            }
            if (auction.seller.equals(uuid)) {
                Compat.message(player, "You cannot bid on your own auction.");
                return 0;
            }
            // The first bid must reach the starting bid and later bids must beat the current one
            // by at least 1. With a current bid of 100 the minimum is 101; the local safeAdd keeps
            // this from wrapping at Long.MAX_VALUE.
            long minimum = auction.bidder == null
                    ? auction.startingBid : safeAdd(auction.currentBid, 1);
            if (amount < minimum) {
                Compat.message(player, "Minimum bid: $" + minimum + ".");
                return 0;
            }
            if (!store.debitWallet(uuid, amount)) {
                Compat.message(player, "Not enough wallet money.");
                return 0;
            }
            if (auction.bidder != null) {
                // If the previous leader cannot be refunded, the new bidder's money is returned
                // and the auction is unchanged.
                if (!store.creditWallet(auction.bidder, auction.currentBid)) {
                    store.creditWallet(uuid, amount);
                    Compat.message(player, "The previous bidder could not be refunded. Bid cancelled.");
                    return 0;
                }
                store.transaction(auction.bidder,
                        "Refunded auction #" + auction.id + " bid", auction.currentBid);
            }
            auction.bidder = uuid;
            auction.bidderName = Compat.playerName(player);
            auction.currentBid = amount;
            store.transaction(uuid, "Bid on auction #" + auction.id, -amount);
            store.save();
            Compat.message(player, "Bid $" + amount + " on auction #" + auction.id + ".");
            return 1;
        }
    }

    /**
     * Hands over every item this player is owed: the winner gets items from sold auctions, and the
     * seller gets back items from auctions that ended with no bid. The store is saved only when at
     * least one status changed, and the result is 1 only if something was claimed.
     */
    static int auctionClaim(ServerPlayer player) {
        EconomyStore store = prepare(player);
        store.settleExpired();
        UUID uuid = Compat.uuid(player);
        int claimed = 0;
        int unreadable = 0;
        synchronized (store) {
            for (EconomyStore.Auction auction : store.auctions.values()) {
                boolean belongsToWinner = auction.status == EconomyStore.AuctionStatus.ENDED_SOLD
                        && uuid.equals(auction.bidder);
                boolean belongsToSeller = auction.status == EconomyStore.AuctionStatus.ENDED_NO_BID
                        && uuid.equals(auction.seller);
                if (!belongsToWinner && !belongsToSeller) {
                    continue;
                }
                try {
                    // The status changes only after the item is given. An item that cannot be
                    // decoded is left claimable, and the player is told so below.
                    Compat.give(player, Compat.stackFromSnbt(store.server.get(), auction.itemSnbt));
                    auction.status = EconomyStore.AuctionStatus.CLAIMED;
                    claimed++;
                } catch (RuntimeException exception) {
                    unreadable++;
                }
            }
            if (claimed > 0) {
                store.save();
            }
        }
        if (unreadable > 0) {
            Compat.message(player, unreadable
                    + " auction item(s) could not be loaded and stay claimable.");
        }
        Compat.message(player, claimed > 0
                ? "Claimed " + claimed + " auction item(s)."
                : unreadable > 0 ? "No auction item could be claimed."
                : "You have no auction items ready to claim.");
        return claimed > 0 ? 1 : 0;
    }

    /**
     * Only the seller may cancel, and only while the auction is active and has no bid, so no
     * escrowed money has to be returned. Unlike a market cancellation, no transaction entry is
     * written.
     */
    static int auctionCancel(ServerPlayer player, long id) {
        EconomyStore store = prepare(player);
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            EconomyStore.Auction auction = store.auctions.get(id);
            if (auction == null || auction.status != EconomyStore.AuctionStatus.ACTIVE
                    || !auction.seller.equals(uuid)) {
                Compat.message(player, "That active auction is not yours.");
                return 0;
            }
            if (auction.bidder != null) {
                Compat.message(player, "You cannot cancel after someone has bid.");
                return 0;
            }
            try {
                Compat.give(player, Compat.stackFromSnbt(store.server.get(), auction.itemSnbt));
            } catch (RuntimeException ex) {
                Compat.message(player, "The item could not be restored, so the auction was kept.");
                return 0;
            }
            auction.status = EconomyStore.AuctionStatus.CANCELLED;
            store.save();
            Compat.message(player, "Cancelled auction #" + id + ".");
            return 1;
        }
    }

    /**
     * Mode 0 credits the wallet.
     */
    static int adminGive(CommandSourceStack source, String targetName, long amount) {
        return adminChange(source, targetName, amount, 0);
    }

    /**
     * Mode 1 debits the wallet and fails if the player has less than the amount.
     */
    static int adminTake(CommandSourceStack source, String targetName, long amount) {
        return adminChange(source, targetName, amount, 1);
    }

    /**
     * Mode 2 overwrites the wallet.
     */
    static int adminSet(CommandSourceStack source, String targetName, long amount) {
        return adminChange(source, targetName, amount, 2);
    }

    /**
     * Uses the store directly rather than prepare because the source may not be a player, so no
     * interest or name update runs for the target here.
     */
    static int adminBankSet(CommandSourceStack source, String targetName, long amount) {
        MinecraftServer server = Compat.server(source);
        EconomyStore store = EconomyStore.get(server);
        UUID uuid = resolveTarget(store, server, targetName);
        if (uuid == null) {
            Compat.sourceMessage(source, "Unknown player. They must have joined the server before.");
            return 0;
        }
        synchronized (store) {
            store.setBank(uuid, amount);
            store.save();
        }
        Compat.sourceMessage(source, "Set " + store.knownName(uuid) + "'s bank to $" + amount + ".");
        return 1;
    }

    static int adminBalance(CommandSourceStack source, String targetName) {
        MinecraftServer server = Compat.server(source);
        EconomyStore store = EconomyStore.get(server);
        UUID uuid = resolveTarget(store, server, targetName);
        if (uuid == null) {
            Compat.sourceMessage(source, "Unknown player.");
            return 0;
        }
        Compat.sourceMessage(source, store.knownName(uuid) + ": wallet $"
                + store.wallet(uuid) + ", bank $" + store.bank(uuid));
        return 1;
    }

    /**
     * The mode chooses credit, debit or overwrite. The logged amount is the signed change for give
     * and take, and 0 for set because the difference is never computed.
     */
    private static int adminChange(CommandSourceStack source, String targetName,
                                   long amount, int mode) {
        MinecraftServer server = Compat.server(source);
        EconomyStore store = EconomyStore.get(server);
        UUID uuid = resolveTarget(store, server, targetName);
        if (uuid == null) {
            Compat.sourceMessage(source, "Unknown player. They must have joined the server before.");
            return 0;
        }
        synchronized (store) {
            if (mode == 0 && !store.creditWallet(uuid, amount)) {
                Compat.sourceMessage(source, "Wallet overflow.");
                return 0;
            }
            if (mode == 1 && !store.debitWallet(uuid, amount)) {
                Compat.sourceMessage(source, "Player does not have that much.");
                return 0;
            }
            if (mode == 2) {
                store.setWallet(uuid, amount);
            }
            store.transaction(uuid, mode == 0 ? "Admin gave money"
                    : mode == 1 ? "Admin took money" : "Admin set wallet",
                    mode == 0 ? amount : mode == 1 ? -amount : 0);
            store.save();
        }
        Compat.sourceMessage(source, store.knownName(uuid)
                + " now has $" + store.wallet(uuid) + ".");
        // The target is told only if a player with the remembered name is online.
        ServerPlayer online = Compat.findPlayer(server, store.knownName(uuid));
        if (online != null) {
            Compat.message(online, "An admin changed your wallet. New balance: $"
                    + store.wallet(uuid));
        }
        return 1;
    }

    /**
     * Only kills by a player earn coins. prepare runs before the reward is known, so even a
     * zero-reward kill settles interest and saves.
     */
    static void mobDeath(LivingDeathEvent event) {
        ServerPlayer player = Compat.killer(event);
        if (player == null) {
            return;
        }
        EconomyStore store = prepare(player);
        String mob = Compat.entityId(Compat.deadEntity(event));
        long reward = mobReward(mob);
        if (reward <= 0) {
            return;
        }
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            // If the wallet cannot take the reward, the kill pays nothing and nothing is logged.
            if (!store.creditWallet(uuid, reward)) {
                return;
            }
            store.transaction(uuid, "Mob coins: " + friendly(mob), reward);
            store.save();
        }
        Compat.message(player, "+$" + reward + " mob coins (" + friendly(mob) + ")");
    }

    /**
     * Shared setup for every player command: the name is remembered, expired auctions are settled
     * and interest is paid and logged, all under one lock. The store is saved on every call, even
     * when nothing changed.
     */
    private static EconomyStore prepare(ServerPlayer player) {
        EconomyStore store = EconomyStore.get(Compat.server(player));
        UUID uuid = Compat.uuid(player);
        synchronized (store) {
            store.remember(uuid, Compat.playerName(player));
            store.settleExpired();
            EconomyStore.Interest interest = store.applyInterest(uuid);
            if (interest.amount() > 0) {
                store.transaction(uuid, "Bank interest for " + interest.days() + " day(s)",
                        interest.amount());
                Compat.message(player, "Your bank earned $" + interest.amount() + " interest.");
            }
            store.save();
        }
        return store;
    }

    /**
     * The caller must hold the store lock. When the period is new, the stock map is cleared,
     * refilled from each offer's stock and saved; when it matches, nothing happens, so purchases
     * already counted in this period are kept. The test is inequality, so a period that moves
     * backwards also triggers a reset.
     */
    private static void ensureOffers(EconomyStore store, boolean blackMarket, long period,
                                     List<PriceBook.Offer> offers) {
        if (blackMarket) {
            if (store.blackPeriod == period) {
                return;
            }
            store.blackPeriod = period;
            store.blackStocks.clear();
            for (PriceBook.Offer offer : offers) {
                store.blackStocks.put(offer.slot(), offer.stock());
            }
        } else {
            if (store.dailyPeriod == period) {
                return;
            }
            store.dailyPeriod = period;
            store.dailyStocks.clear();
            for (PriceBook.Offer offer : offers) {
                store.dailyStocks.put(offer.slot(), offer.stock());
            }
        }
        store.save();
    }

    /**
     * A null or blank custom name falls back to the remembered player name plus "'s Shop".
     */
    private static String shopName(EconomyStore store, UUID uuid) {
        EconomyStore.Account account = store.account(uuid);
        return account.shopName == null || account.shopName.isBlank()
                ? store.knownName(uuid) + "'s Shop" : account.shopName;
    }

    /**
     * An online player wins and has their current name remembered; otherwise the stored name
     * lookup is used, which returns no UUID for a player the store has never seen.
     */
    private static UUID resolveTarget(EconomyStore store, MinecraftServer server, String name) {
        ServerPlayer online = Compat.findPlayer(server, name);
        if (online != null) {
            UUID uuid = Compat.uuid(online);
            store.remember(uuid, Compat.playerName(online));
            return uuid;
        }
        return store.findKnownPlayer(name);
    }

    private static long mobReward(String mob) {
        // The checks use substring matching, so their order matters. "elder_guardian" is checked
        // before "guardian", and "wither_skeleton" is kept out of the "wither" boss reward so it
        // reaches "skeleton".
        String id = mob.toLowerCase();
        if (id.contains("ender_dragon")) return 5_000;
        if (id.contains("wither") && !id.contains("wither_skeleton")) return 2_500;
        if (id.contains("warden")) return 1_500;
        if (id.contains("elder_guardian")) return 350;
        if (id.contains("ravager") || id.contains("evoker")) return 160;
        if (id.contains("blaze") || id.contains("enderman") || id.contains("guardian")) return 45;
        if (id.contains("creeper") || id.contains("skeleton") || id.contains("zombie")
                || id.contains("spider") || id.contains("drowned") || id.contains("witch")) {
            // nextLong excludes its upper bound, so common hostile mobs pay 8 to 23. Substring
            // matching also catches variants such as cave_spider and zombie_villager.
            return ThreadLocalRandom.current().nextLong(8, 24);
        }
        // Player and armor stand kills pay 0, which makes mobDeath return without a message.
        if (id.contains("player") || id.contains("armor_stand")) {
            return 0;
        }
        // Any other mob pays 2 to 7.
        return ThreadLocalRandom.current().nextLong(2, 8);
    }

    /**
     * Drops everything up to the first colon and turns underscores into spaces:
     * "minecraft:diamond_sword" becomes "diamond sword".
     */
    private static String friendly(String id) {
        int colon = id.indexOf(':');
        String value = colon >= 0 ? id.substring(colon + 1) : id;
        return value.replace('_', ' ');
    }

    /**
     * Puts the sign before the dollar sign: 25 becomes "+$25", -25 becomes "-$25", and 0 is "$0".
     */
    private static String signed(long amount) {
        return amount > 0 ? "+$" + amount : amount < 0 ? "-$" + Math.abs(amount) : "$0";
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping: 100 + 1 gives 101, and Long.MAX_VALUE + 1
     * stays Long.MAX_VALUE.
     */
    private static long safeAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * The name is kept so the recipient can be found online again at confirmation, and the UUID to
     * check that it is still the same player; expiresAt is an absolute time in milliseconds.
     */
    private record PendingPayment(UUID target, String targetName, long amount, long expiresAt) {}
}
