/*
 * Checks the rules beneath the commands: price-book estimates and overpricing tax, bank interest
 * limits, daily streaks, auction escrow, refusals, argument ranges and permissions, recovery from
 * damaged or legacy save files, and that a server can be garbage-collected once nothing holds it.
 * Some tests call PriceBook and EconomyStore directly, while others type commands on a TestServer.
 * Day-based rules are driven by moving the account's stored day numbers back from TODAY rather
 * than by waiting.
 */
package com.brivebex.dinosshop;

import static com.brivebex.dinosshop.TestServer.told;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * The rules, branches and error paths the jobs rest on.
 */
class RulesTest {
    /**
     * Day number in UTC; tests set lastInterestDay and lastDailyDay relative to it to stand for
     * past days.
     */
    private static final long TODAY = LocalDate.now(ZoneOffset.UTC).toEpochDay();

    @TempDir
    Path world;

    @Test
    void priceBookTaxesAgainstTheHighBandBlendedWithTheUpperMedian() {
        EconomyStore store = new TestServer(world).store();
        ItemStack diamond = Compat.itemFromId("minecraft:diamond", 1);
        // With no listings a diamond is worth 220, so the band is 154..308.
        assertEquals(154, PriceBook.low(diamond, store));
        assertEquals(308, PriceBook.high(diamond, store));
        // No tax up to 616, twice the high price; 617 is taxed $60, 1232 (four times high) is
        // taxed $120, and 1233 jumps to $300.
        assertEquals(0, PriceBook.tax(diamond, 616, store));
        assertEquals(60, PriceBook.tax(diamond, 617, store));
        assertEquals(120, PriceBook.tax(diamond, 1232, store));
        assertEquals(300, PriceBook.tax(diamond, 1233, store));
        // Per diamond 100, 300 (two for 600), 400 and 500; the upper median 400 counts twice.
        long id = 1;
        for (long[] countAndPrice : new long[][] { { 1, 100 }, { 2, 600 }, { 1, 400 }, { 1, 500 } }) {
            String item = Compat.stackToSnbt(store.server.get(), Compat.itemFromId("minecraft:diamond", (int) countAndPrice[0]));
            store.listings.put(id, new EconomyStore.Listing(id++, TestServer.uuid("bob"), "bob", countAndPrice[1], 0, item));
        }
        // A dirt listing at 99,999 is added to show that only listings of the same item move a
        // diamond's estimate.
        String dirt = Compat.stackToSnbt(store.server.get(), Compat.itemFromId("minecraft:dirt", 1));
        store.listings.put(id, new EconomyStore.Listing(id, TestServer.uuid("bob"), "bob", 99_999, 0, dirt));
        // With the base of 220 and the upper median 400 twice, (220 + 400 + 400) / 3 = 340; the
        // band is then 70% and 140% of it, 238 and 476.
        assertEquals(340, PriceBook.estimate(diamond, store));
        assertEquals(238, PriceBook.low(diamond, store));
        assertEquals(476, PriceBook.high(diamond, store));
    }

    @Test
    void bankInterestIsOnePercentADayWithinItsBounds() {
        TestServer server = new TestServer(world);
        EconomyStore.Account fresh = server.account("zed");
        fresh.bank = 1000;
        // An account never credited before gets no interest on its first check; the call only
        // stamps today as the last interest day.
        assertEquals(new EconomyStore.Interest(0, 0, 1000), server.store().applyInterest(TestServer.uuid("zed")));
        assertEquals(TODAY, fresh.lastInterestDay);
        server.run("alice join");
        EconomyStore.Account account = server.account("alice");
        // Rows are bank, days missed and expected interest: 1% of 550 is floored to 5, 50 still
        // earns 1, 5,000,000 is capped at 10,000, and 40 missed days count as 30, so 100 earns 30.
        long[][] bankDaysAndInterest = { { 550, 1, 5 }, { 50, 1, 1 }, { 5_000_000, 1, 10_000 }, { 100, 40, 30 } };
        for (long[] row : bankDaysAndInterest) {
            account.bank = row[0];
            account.lastInterestDay = TODAY - row[1];
            // The first /bank prints the interest line and the balance, the second only the
            // balance, so three lines prove the interest is paid once a day.
            List<String> lines = server.run("alice /bank", "alice /bank");
            assertEquals("[alice] Your bank earned $" + row[2] + " interest.", lines.get(0));
            assertEquals(3, lines.size());
            assertEquals(row[0] + row[2], account.bank);
        }
    }

    @Test
    void dailyStreakContinuesAfterYesterdayAndResetsAfterAGap() {
        TestServer server = new TestServer(world);
        server.run("alice join");
        EconomyStore.Account account = server.account("alice");
        account.lastDailyDay = TODAY - 1;
        account.streak = 4;
        // A claim the day after a streak of 4 continues to 5 and pays 325: 1000 + 325 = 1325.
        told(server.run("alice /daily"), "[alice] Daily reward: $325 | Streak: 5 | Wallet: $1325");
        told(server.run("alice /daily"), "[alice] You already claimed today's reward. Current streak: 5");
        account.lastDailyDay = TODAY - 2;
        // A two-day gap resets the streak to 1 and pays 225: 1325 + 225 = 1550.
        told(server.run("alice /daily"), "[alice] Daily reward: $225 | Streak: 1 | Wallet: $1550");
        account.lastDailyDay = TODAY - 1;
        account.streak = 40;
        // Streak 41 pays 950, reaching 2500.
        told(server.run("alice /daily"), "[alice] Daily reward: $950 | Streak: 41 | Wallet: $2500");
    }

    @Test
    void auctionsHoldBidsInEscrowAndSettleToTheSeller() throws ReflectiveOperationException {
        TestServer server = new TestServer(world);
        server.run("alice join", "bob join", "carol join", "alice hold minecraft:diamond 1", "alice /auction start 100 5");
        told(server.run("bob /auction bid 1 99"), "[bob] Minimum bid: $100.");
        server.run("bob /auction bid 1 100");
        // A bid is taken from the bidder's wallet at once and held until the auction settles.
        assertEquals(900, server.account("bob").wallet);
        // A new bid must beat the current one by at least $1.
        told(server.run("carol /auction bid 1 100"), "[carol] Minimum bid: $101.");
        server.run("carol /auction bid 1 150");
        // Being outbid refunds the earlier bidder in full, back to 1000, while the new bidder is
        // down 150.
        assertEquals(1000, server.account("bob").wallet);
        assertEquals(850, server.account("carol").wallet);
        told(server.run("alice /auction cancel 1"), "[alice] You cannot cancel after someone has bid.");
        server.run("alice hold minecraft:dirt 5", "alice /auction start 10 5");
        JobsTest.end(server.store().auctions.get(1L));
        JobsTest.end(server.store().auctions.get(2L));
        // The winner claims the diamond, and the seller's wallet gets the $150 winning bid.
        told(server.run("carol /auction claim", "carol inv"), "[carol] Main hand: 1x Diamond");
        assertEquals(1150, server.account("alice").wallet);
        // An unsold auction's item goes back to its seller through the same claim command.
        told(server.run("alice /auction claim", "alice inv"), "[alice] Main hand: 5x Dirt");
        told(server.run("alice /auction claim"), "[alice] You have no auction items ready to claim.");
        told(server.run("bob /auction bid 1 500"), "[bob] That auction is not active.");
    }

    @Test
    void marketAndPaymentsRefuseWhatTheyMust() throws InterruptedException {
        TestServer server = new TestServer(world);
        server.run("seller join", "buyer join", "seller hold minecraft:diamond 1", "seller /sell 600");
        told(server.run("seller /shop buy 1"), "[seller] You cannot buy your own listing.");
        told(server.run("buyer /shop cancel 1"), "[buyer] That listing does not exist or is not yours.");
        // The buyer's wallet is set to 10, short of the 600 price; the listing stays in place, as
        // the size check shows.
        told(server.run("console /eco set buyer 10", "buyer /shop buy 1"), "[buyer] You need $600, but have $10.");
        assertEquals(1, server.store().listings.size());
        // Page 7 of a one-page market is clamped to page 1.
        told(server.run("buyer /shop browse 7"), "[buyer] --- Player Market page 1/1 ---");
        told(server.run("seller /pay seller 5"), "[seller] You cannot pay yourself.");
        server.run("seller /pay buyer 5");
        // The sleep outlasts the 30-second confirmation window, so the pending payment lapses and
        // the buyer's wallet stays 10.
        Thread.sleep(30_050);
        told(server.run("seller /payconfirm"), "[seller] There is no active payment to confirm.");
        assertEquals(10, server.account("buyer").wallet);
    }

    @Test
    void commandsKeepTheirBoundsAndPermissions() {
        TestServer server = new TestServer(world);
        server.run("alice join");
        // A player without permission cannot see the /eco node, so the dispatcher finds no child
        // at the very first word; with the cursor still at 0 the message ends with an empty prefix
        // before <--[HERE].
        told(server.run("alice /eco give alice 5"), "[alice] Unknown or incomplete command, see below for error: <--[HERE]");
        told(server.run("console /eco give alice 5"), "[console] alice now has $1005.");
        // Position 9 is the 0 in "shop buy 0", so the leading slash is not part of the parsed
        // line; listing ids start at 1.
        told(server.run("alice /shop buy 0"), "[alice] Long must not be less than 1, found 0 at position 9");
        // Offer slots start at 0; the minus sign sits at position 15 of "servershop buy -1".
        told(server.run("alice /servershop buy -1"), "[alice] Long must not be less than 0, found -1 at position 15");
        // Auction length is capped at 1440 minutes; 1441 starts at position 16.
        told(server.run("alice /auction start 5 1441"), "[alice] Long must not be more than 1440, found 1441 at position 16");
        told(server.run("console /balance"), "[console] A player is required to run this command here");
    }

    @Test
    void storageKeepsATruncatedFileAndImportsLegacyRowsCarefully() throws Exception {
        // Legacy rows: a negative balance is clamped to 0, rows with an empty or blank uuid are
        // skipped, and the last row is kept, leaving two accounts.
        TestServer.writeLegacy(world, TestServer.uuid("alice"), -50L, "", 999L, " ", 5L, TestServer.uuid("bob"), 2500L);
        TestServer first = new TestServer(world);
        assertEquals(2, first.store().accounts.size());
        assertEquals(0, first.account("alice").wallet);
        assertEquals(2500, first.account("bob").wallet);
        first.run("alice join", "alice hold minecraft:diamond 1", "alice /sell 100");
        Path file = world.resolve("dinos_shop_universal_v1.dat");
        byte[] data = Files.readAllBytes(file);
        // The last byte of the saved file is cut off; the next start still finds the wallet and
        // the listing.
        Files.write(file, Arrays.copyOf(data, data.length - 1));
        TestServer second = new TestServer(world);
        assertEquals(2500, second.account("bob").wallet);
        assertTrue(second.run("alice join", "alice /shop").contains("[alice] #1 | 1x Diamond | RARE | $100 | alice"));
        byte[] broken = Files.readAllBytes(file);
        broken[40] = 0x7f; // the account count
        Files.write(file, broken);
        // Starting again on the damaged file and saving must leave a copy of the damaged bytes
        // beside it under a .corrupt name.
        new TestServer(world).run("alice join", "alice /daily");
        // The directory stream is closed by try-with-resources once the copy is compared.
        try (var kept = Files.list(world).filter(path -> path.getFileName().toString().startsWith("dinos_shop_universal_v1.dat.corrupt"))) {
            assertArrayEquals(broken, Files.readAllBytes(kept.findFirst().orElseThrow()));
        }
    }

    @Test
    void storesLetTheServerOfAClosedWorldGo() throws InterruptedException {
        // The server is built in a separate method so that no local in this frame keeps it
        // reachable.
        WeakReference<MinecraftServer> closed = openAndClose(world);
        // Collection is requested up to 50 times, 20 ms apart, until the weak reference clears.
        for (int tries = 0; tries < 50 && closed.get() != null; tries++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(closed.get());
    }

    private static WeakReference<MinecraftServer> openAndClose(Path world) {
        TestServer server = new TestServer(world);
        server.run("alice join", "alice /balance");
        // MarketData is looked up for the server as well, so that its per-server data is included
        // in what must let the server go.
        MarketData.get(server.main.server);
        return new WeakReference<>(server.main.server);
    }
}
