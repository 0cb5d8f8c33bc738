/*
 * Exercises each player-facing command end to end by building a TestServer on a fresh world
 * folder, feeding it lines as a player, the console or an operator would type them, and checking
 * the printed lines either with told (line present somewhere) or with exact lists. New accounts
 * start with a $1000 wallet and an empty bank. Some tests reach into EconomyStore's maps to set up
 * states that commands cannot reach, such as an unreadable listing, or to read results directly.
 * The end helper rewrites an auction's private end time by reflection, so an auction can be
 * settled without waiting for it to run out.
 */
package com.brivebex.dinosshop;

import static com.brivebex.dinosshop.TestServer.GREETING;
import static com.brivebex.dinosshop.TestServer.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of JOBS.md, each typed on the stand-in server as a player would.
 */
class JobsTest {
    /**
     * JUnit hands each test its own empty folder, so no test sees data saved by another;
     * dataSurvivesARestart depends on two servers sharing this one folder inside a single test.
     */
    @TempDir
    Path world;

    @Test
    void modLoadsAndRegistersEveryCommand() {
        // getChild looks up a literal by name among the root's children and gives null for any
        // command that was not registered, which is what the assertion catches.
        var root = new TestServer(world).main.server.getCommands().getDispatcher().getRoot();
        for (String name : List.of("shop", "sell", "market", "balance", "pay", "payconfirm", "paycancel", "daily", "baltop",
                "rarity", "pricecheck", "transactions", "bank", "playershop", "servershop", "blackmarket", "auction", "eco")) {
            assertNotNull(root.getChild(name), name);
        }
    }

    @Test
    void loginGreetsAndRemindsOfAnUnclaimedDaily() {
        TestServer server = new TestServer(world);
        // The first join gets the reminder because nothing has been claimed today; after /daily
        // and a rejoin only the greeting remains, so the reminder follows today's claim rather
        // than each login.
        assertEquals(List.of("[console] alice joined the game", "[alice] " + GREETING, "[alice] Your daily reward is ready: /daily"),
                server.run("alice join"));
        server.run("alice /daily", "alice leave");
        assertEquals(List.of("[console] alice joined the game", "[alice] " + GREETING), server.run("alice join"));
    }

    @Test
    void balanceShowsWalletBankAndCappedTotal() {
        TestServer server = new TestServer(world);
        told(server.run("alice join", "alice /balance"), "[alice] Wallet: $1000 | Bank: $0 | Total: $1000");
        // A wallet at Long.MAX_VALUE plus a $5 bank would overflow a long, so a plain sum would
        // wrap negative; the total stays at Long.MAX_VALUE, so the sum is capped.
        told(server.run("console /eco set alice 9223372036854775807", "console /eco bankset alice 5", "alice /balance"),
                "[alice] Wallet: $9223372036854775807 | Bank: $5 | Total: $9223372036854775807");
    }

    @Test
    void sellListsTheHeldStackAndChargesOverpricingTax() {
        TestServer server = new TestServer(world);
        // /sell takes the whole held stack into the listing, which is why the main hand reads as
        // 0x Air afterwards.
        List<String> lines = server.run("alice join", "alice hold minecraft:diamond 1", "alice /sell 500", "alice inv");
        told(lines, "[alice] Listed 1x Diamond as #1 for $500 [RARE].");
        told(lines, "[alice] Main hand: 0x Air");
        // The listing at 500 lifts the fair high price to 568, so 3000 is past four times it.
        told(server.run("alice hold minecraft:diamond 1", "alice /playershop sell 3000"),
                "[alice] Listed 1x Diamond as #2 for $3000 [RARE]. Overpricing tax: $750");
        // The wallet is 1000 - 750 = 250, so listing itself costs nothing here and only the
        // overpricing tax is charged.
        assertEquals(250, server.account("alice").wallet);
        assertEquals(2, server.store().listings.size());
    }

    @Test
    void browseShowsEightListingsAPageAndUnreadableOnes() {
        TestServer server = new TestServer(world);
        server.run("alice join", "bob join");
        for (int i = 0; i < 9; i++) server.run("alice hold minecraft:dirt 1", "alice /sell 1");
        // Putting id 9 replaces the ninth dirt listing in the map with one whose saved item text
        // cannot be parsed, so browsing must still page over it.
        server.store().listings.put(9L, new EconomyStore.Listing(9, TestServer.uuid("alice"), "alice", 1, 0, "{broken"));
        List<String> first = server.run("bob /shop");
        told(first, "[bob] --- Player Market page 1/2 ---");
        // Market rows read id, count and name, rarity, price and seller; page 1 holds #1 to #8.
        told(first, "[bob] #8 | 1x Dirt | COMMON | $1 | alice");
        assertEquals(8, first.stream().filter(line -> line.startsWith("[bob] #")).count());
        // Asking for page 5 of two pages shows page 2, so an out-of-range page is clamped to the
        // last one; the broken listing keeps its id and price but shows no rarity.
        assertEquals(List.of("[bob] --- Player Market page 2/2 ---", "[bob] #9 | unreadable saved item | $1",
                "[bob] Buy: /shop buy <id> | Next page: /shop browse <page>"), server.run("bob /shop browse 5"));
    }

    @Test
    void buyPaysTheSellerAndGivesTheItem() {
        TestServer server = new TestServer(world);
        server.run("alice join", "alice hold minecraft:diamond 3", "alice /sell 500", "bob join");
        List<String> lines = server.run("bob /playershop buy 1", "bob inv");
        told(lines, "[bob] Bought 3x Diamond for $500.");
        told(lines, "[alice] bob bought your listing #1 for $500.");
        told(lines, "[bob] Main hand: 3x Diamond");
        // The seller gets 1000 + 500 = 1500 and the buyer keeps 1000 - 500 = 500; the listing is
        // then gone, so a second buy of #1 fails.
        assertEquals(1500, server.account("alice").wallet);
        assertEquals(500, server.account("bob").wallet);
        told(server.run("bob /shop buy 1"), "[bob] Listing #1 does not exist.");
    }

    @Test
    void cancelReturnsTheItemThroughAllThreeCommands() {
        TestServer server = new TestServer(world);
        server.run("alice join");
        for (int i = 0; i < 3; i++) server.run("alice hold minecraft:dirt 1", "alice /sell 1");
        // /shop, /market and /playershop each accept cancel; every returned dirt stacks into the
        // main hand, giving 3x.
        List<String> lines = server.run("alice /shop cancel 1", "alice /market cancel 2", "alice /playershop cancel 3", "alice inv");
        told(lines, "[alice] Cancelled listing #1 and returned the item.");
        told(lines, "[alice] Cancelled listing #2 and returned the item.");
        told(lines, "[alice] Cancelled listing #3 and returned the item.");
        told(lines, "[alice] Main hand: 3x Dirt");
        assertTrue(server.store().listings.isEmpty());
    }

    @Test
    void payAsksForConfirmationThenMovesTheMoney() {
        TestServer server = new TestServer(world);
        server.run("payer join", "payee join");
        // /pay only holds the payment; nothing moves until /payconfirm.
        told(server.run("payer /pay payee 100"), "[payer] Send $100 to payee? Use /payconfirm within 30 seconds.");
        List<String> lines = server.run("payer /payconfirm");
        told(lines, "[payer] Sent $100 to payee. New balance: $900");
        told(lines, "[payee] Received $100 from payer. New balance: $1100");
        // The second payment of $50 is dropped by /paycancel, so the payer's wallet stays at 1000
        // - 100 = 900 through the rest of the test.
        told(server.run("payer /pay payee 50", "payer /paycancel"), "[payer] Payment cancelled.");
        told(server.run("payer /payconfirm"), "[payer] There is no active payment to confirm.");
        told(server.run("payer /pay nobody 5"), "[payer] That player is not online.");
        assertEquals(900, server.account("payer").wallet);
    }

    @Test
    void dailyPaysTheFirstStreakDay() {
        TestServer server = new TestServer(world);
        // A first streak day pays $225, so the wallet goes from 1000 to 1225.
        told(server.run("alice join", "alice /daily"), "[alice] Daily reward: $225 | Streak: 1 | Wallet: $1225");
    }

    @Test
    void baltopListsTheTenRichestByWalletAndBank() {
        TestServer server = new TestServer(world);
        for (int i = 0; i < 11; i++) server.run("p" + i + " join");
        // p3 ranks first on a $5000 wallet; p7 ranks second on 1000 wallet + 3500 bank = 4500, so
        // the ranking uses wallet plus bank.
        List<String> lines = server.run("console /eco set p3 5000", "console /eco bankset p7 3500", "p0 /baltop");
        int top = lines.indexOf("[p0] --- Top Richest Players ---");
        assertEquals("[p0] 1. p3 — $5000", lines.get(top + 1));
        assertEquals("[p0] 2. p7 — $4500", lines.get(top + 2));
        // Only the header and ten rows follow the two /eco lines, so with eleven players the
        // eleventh is left out.
        assertEquals(top + 11, lines.size());
    }

    @Test
    void rarityAndPricecheckShowTheFairBand() {
        TestServer server = new TestServer(world);
        List<String> lines = server.run("alice join", "alice hold minecraft:diamond 1", "alice /rarity", "alice /pricecheck");
        // Both commands print the same line; with no listings a diamond's fair total runs from 154
        // to 308, which is 70% and 140% of an estimate of 220.
        assertEquals(2, lines.stream().filter("[alice] 1x Diamond | RARE | Suggested fair total: $154–$308"::equals).count());
    }

    @Test
    void transactionsAreNewestFirstEightAPageAndAtMostAHundred() throws InterruptedException {
        TestServer server = new TestServer(world);
        server.run("alice join");
        // 101 deposits of $1 leave the bank at 101 and the wallet at 899, and each adds a
        // transaction.
        for (int i = 0; i < 101; i++) server.run("alice /bank deposit 1");
        // The pause gives the daily reward a later timestamp than the deposits, so it sorts first
        // in the newest-first list.
        Thread.sleep(5);
        List<String> first = server.run("alice /daily", "alice /transactions");
        // 102 transactions were recorded but only 100 are kept, so the oldest ones are dropped.
        assertEquals(100, server.account("alice").transactions.size());
        int header = first.indexOf("[alice] --- Transactions 1/13 ---");
        // 100 entries at eight a page make 13 pages; the newest row is the daily reward, 899 + 225
        // = 1124.
        assertTrue(first.get(header + 1).contains(" | Daily reward (streak 1) | +$225 | Wallet $1124"), first.get(header + 1));
        // Page 13 holds 100 - 12 × 8 = 4 rows under its header.
        assertEquals(4, server.run("alice /transactions 13").size() - 1);
    }

    @Test
    void bankDepositsWithdrawsAndShows() {
        TestServer server = new TestServer(world);
        server.run("alice join");
        told(server.run("alice /bank deposit 300"), "[alice] Deposited $300. Bank: $300 | Wallet: $700");
        told(server.run("alice /bank withdraw 100"), "[alice] Withdrew $100. Bank: $200 | Wallet: $800");
        String shown = "[alice] Bank: $200 | Wallet: $800 | Interest: 1% per day, max $10,000/day and 30 missed days.";
        assertEquals(List.of(shown, shown), server.run("alice /bank", "alice /bank balance"));
        // The bank holds only $200, so a $1000 withdrawal is refused and nothing moves.
        told(server.run("alice /bank withdraw 1000"), "[alice] Not enough bank money, or your wallet is full.");
    }

    @Test
    void playerShopsAreNamedAndBrowsed() {
        TestServer server = new TestServer(world);
        server.run("alice join", "bob join");
        // A shop with no name set is titled with the owner's name followed by 's Shop.
        assertEquals(List.of("[alice] --- alice's Shop ---", "[alice] This shop currently has no listings.",
                "[alice] Buy with /playershop buy <listing>."), server.run("alice /playershop mine"));
        // Leading spaces are dropped and the name is cut to its first 32 characters, which ends at
        // Wonde.
        told(server.run("alice /playershop name   The Great Dino Emporium of Wonders and More"),
                "[alice] Your shop is now named: The Great Dino Emporium of Wonde");
        server.run("alice hold minecraft:diamond 1", "alice /sell 500");
        // The browse name is matched regardless of case; shop rows leave out the seller and put
        // the rarity last.
        assertEquals(List.of("[bob] --- The Great Dino Emporium of Wonde ---", "[bob] #1 | 1x Diamond | $500 | RARE",
                "[bob] Buy with /playershop buy <listing>."), server.run("bob /playershop browse ALICE"));
        told(server.run("bob /playershop browse nobody"), "[bob] No known player named nobody.");
    }

    @Test
    void serverShopSellsEighteenDailyOffersUntilSoldOut() {
        TestServer server = new TestServer(world);
        List<String> shop = server.run("alice join", "alice /servershop");
        // Each numbered line is one offer, eighteen in all.
        assertEquals(18, shop.stream().filter(line -> line.matches("\\[alice] \\d+\\. .*")).count());
        // Milliseconds divided by 86,400,000 gives the day number since the epoch, which picks
        // today's offers; the cheapest offer is chosen so that a $1,000,000 wallet covers its
        // whole stock.
        PriceBook.Offer offer = PriceBook.dailyOffers(System.currentTimeMillis() / 86_400_000L).stream()
                .min(Comparator.comparingLong(PriceBook.Offer::price)).orElseThrow();
        server.run("console /eco set alice 1000000");
        for (int i = 0; i < offer.stock(); i++) {
            assertTrue(server.run("alice /servershop buy " + offer.slot()).get(0).startsWith("[alice] Bought " + offer.count() + "x "));
        }
        told(server.run("alice /servershop buy " + offer.slot()), "[alice] That offer is sold out.");
        // Each unit bought charges its price once, so the wallet drops by stock × price.
        assertEquals(1_000_000 - offer.stock() * offer.price(), server.account("alice").wallet);
        // Slots are numbered 0 to 17, so slot 18 is past the end.
        told(server.run("alice /servershop buy 18"), "[alice] That offer slot does not exist.");
    }

    @Test
    void blackMarketSellsNineOffersWithSmallStock() {
        TestServer server = new TestServer(world);
        List<String> offers = server.run("alice join", "alice /blackmarket").stream()
                .filter(line -> line.matches("\\[alice] \\d+\\. .*")).toList();
        assertEquals(9, offers.size());
        // Every black-market offer shows a stock of 1, 2 or 3.
        assertTrue(offers.stream().allMatch(line -> line.matches(".* \\| Stock [123]")), offers::toString);
        int stock = server.store().blackStocks.get(0);
        // The two lines printed by /eco set (to the console and to the player) come first, so the
        // buy's reply is at index 2.
        assertTrue(server.run("console /eco set alice 1000000", "alice /blackmarket buy 0").get(2).startsWith("[alice] Bought "));
        assertEquals(stock - 1, server.store().blackStocks.get(0));
    }

    @Test
    void auctionsRunFromStartToClaim() throws ReflectiveOperationException {
        TestServer server = new TestServer(world);
        server.run("alice join", "bob join", "alice hold minecraft:diamond 2");
        // Starting takes the two held diamonds into auction #1 at a $100 start for 10 minutes.
        told(server.run("alice /auction start 100 10"), "[alice] Started auction #1 for 2x Diamond at $100 for 10 minutes.");
        assertTrue(server.run("bob /auction").get(1).startsWith("[bob] #1 | 2x Diamond | $100 | alice | ACTIVE | "));
        told(server.run("bob /auction bid 1 150"), "[bob] Bid $150 on auction #1.");
        end(server.store().auctions.get(1L));
        told(server.run("bob /auction claim", "bob inv"), "[bob] Main hand: 2x Diamond");
        // The seller receives the winning bid, 1000 + 150 = 1150, and the bidder ends at 1000 -
        // 150 = 850.
        assertEquals(1150, server.account("alice").wallet);
        assertEquals(850, server.account("bob").wallet);
        // Auction #2 has no bids, so it can be cancelled and its dirt comes back to the hand.
        told(server.run("alice hold minecraft:dirt 4", "alice /auction start 5 1", "alice /auction cancel 2", "alice inv"),
                "[alice] Main hand: 4x Dirt");
        assertEquals(EconomyStore.AuctionStatus.CANCELLED, server.store().auctions.get(2L).status);
    }

    /**
     * Stands in for the auction's time running out.
     */
    static void end(EconomyStore.Auction auction) throws ReflectiveOperationException {
        // The field is private, so it is opened by reflection; an end time of 0 lies in the past,
        // and the auction counts as ended on the next check.
        Field endTime = EconomyStore.Auction.class.getDeclaredField("endTime");
        endTime.setAccessible(true);
        endTime.setLong(auction, 0L);
    }

    @Test
    void adminsChangeBalancesOfKnownPlayers() {
        TestServer server = new TestServer(world);
        server.run("alice join", "bob join", "bob op");
        // give, take and set each print the new wallet to the console, and the player is told when
        // online; 1000 + 500 = 1500, then 1300 after taking 200.
        List<String> lines = server.run("console /eco give alice 500");
        told(lines, "[console] alice now has $1500.");
        told(lines, "[alice] An admin changed your wallet. New balance: $1500");
        told(server.run("console /eco take alice 200"), "[console] alice now has $1300.");
        told(server.run("console /eco set alice 42"), "[console] alice now has $42.");
        told(server.run("console /eco bankset alice 7"), "[console] Set alice's bank to $7.");
        // An operator player can run /eco as the console does: 42 + 8 = 50.
        told(server.run("bob /eco give alice 8"), "[bob] alice now has $50.");
        // The player is offline and the name is in capitals, yet the lookup still finds the stored
        // account.
        told(server.run("alice leave", "console /eco balance ALICE"), "[console] alice: wallet $50, bank $7");
        told(server.run("console /eco balance nobody"), "[console] Unknown player.");
    }

    @Test
    void killingMobsPaysCoinsButPlayersAndArmorStandsNothing() {
        TestServer server = new TestServer(world);
        server.run("alice join");
        String zombie = server.run("alice kill minecraft:zombie").get(0);
        // The reward is cut out of the message with a regex; zombie and wither skeleton rewards
        // both fall between 8 and 23.
        long reward = Long.parseLong(zombie.replaceAll("\\[alice] \\+\\$(\\d+) mob coins \\(zombie\\)", "$1"));
        assertTrue(reward >= 8 && reward <= 23, zombie);
        String skeleton = server.run("alice kill minecraft:wither_skeleton").get(0);
        // Underscores in the mob id become spaces in the message.
        long skeletonReward = Long.parseLong(skeleton.replaceAll("\\[alice] \\+\\$(\\d+) mob coins \\(wither skeleton\\)", "$1"));
        assertTrue(skeletonReward >= 8 && skeletonReward <= 23, skeleton);
        // Kills of players and armor stands print nothing and pay nothing, as the wallet check
        // below confirms.
        assertEquals(List.of(), server.run("alice kill minecraft:player", "alice kill minecraft:armor_stand"));
        assertEquals(1000 + reward + skeletonReward, server.account("alice").wallet);
    }

    @Test
    void legacyBalancesAreImportedOnFirstStart() throws Exception {
        // The legacy file holds one row, a 4242 balance, which the first start turns into the
        // wallet and then saves under the new file name.
        TestServer.writeLegacy(world, TestServer.uuid("alice"), 4242L);
        TestServer server = new TestServer(world);
        told(server.run("alice join", "alice /balance"), "[alice] Wallet: $4242 | Bank: $0 | Total: $4242");
        assertTrue(Files.exists(world.resolve("dinos_shop_universal_v1.dat")));
    }

    @Test
    void dataSurvivesARestart() {
        TestServer before = new TestServer(world);
        // Selling 2 diamonds and depositing 400 leaves wallet 600 and bank 400; the second server
        // below reads the same folder.
        before.run("alice join", "alice hold minecraft:diamond 2", "alice /sell 300", "alice /bank deposit 400", "alice /playershop name Dino Den");
        TestServer after = new TestServer(world);
        List<String> lines = after.run("alice join", "alice /balance", "alice /playershop mine");
        told(lines, "[alice] Wallet: $600 | Bank: $400 | Total: $1000");
        told(lines, "[alice] --- Dino Den ---");
        told(lines, "[alice] #1 | 2x Diamond | $300 | RARE");
    }
}
