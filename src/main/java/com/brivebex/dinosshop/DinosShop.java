/*
 * Builds the server's economy command trees with Brigadier when the command dispatcher is created,
 * and passes every parsed command to one of EconomyService's static methods. It also forwards
 * living-entity deaths and player logins to EconomyService, so this class holds no economy state
 * or logic of its own. Player commands resolve their sender through the private player helper,
 * which makes them fail for sources that are not players. The eco admin tree instead passes the
 * raw command source, guarded by Compat.isAdmin. Numeric bounds on arguments are enforced by the
 * parser before any handler runs.
 */
package com.brivebex.dinosshop;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Entry point for the mod, identified by MOD_ID. The class holds nothing but the id and the nested
 * subscriber that wires commands, death events and player logins.
 */
@Mod(DinosShop.MOD_ID)
public final class DinosShop {
    /**
     * The same constant feeds both the Mod annotation and the EventBusSubscriber annotation, so
     * the two stay bound to one mod id; changing it changes the id the loader knows the mod by.
     */
    public static final String MOD_ID = "dinos_shop";

    /**
     * The subscriber annotation registers only static methods marked with SubscribeEvent, which is
     * why every handler here is static and the class is never instantiated.
     */
    @EventBusSubscriber(modid = MOD_ID)
    public static final class CommonEvents {
        /**
         * Private so no instance can be made; all members are reached statically by the event bus.
         */
        private CommonEvents() {}

        @SubscribeEvent
        public static void registerCommands(final RegisterCommandsEvent event) {
            // Bare /shop and /shop browse both show page 1. longArg(1) makes the parser reject
            // page 0 and any listing id 0 before EconomyService is reached.
            Compat.register(event.getDispatcher(), Commands.literal("shop")
                    .executes(c -> EconomyService.marketBrowse(player(c.getSource()), 1))
                    .then(Commands.literal("browse")
                            .executes(c -> EconomyService.marketBrowse(player(c.getSource()), 1))
                            .then(Commands.argument("page", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketBrowse(player(c.getSource()), LongArgumentType.getLong(c, "page")))))
                    .then(Commands.literal("buy")
                            .then(Commands.argument("listing", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketBuy(player(c.getSource()), LongArgumentType.getLong(c, "listing")))))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("listing", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketCancel(player(c.getSource()), LongArgumentType.getLong(c, "listing"))))));

            // /sell is a shortcut for /playershop sell; both call the same sell handler with a
            // price of at least 1.
            Compat.register(event.getDispatcher(), Commands.literal("sell")
                    .then(Commands.argument("price", LongArgumentType.longArg(1))
                            .executes(c -> EconomyService.sell(player(c.getSource()), LongArgumentType.getLong(c, "price")))));

            // /market cancel duplicates /shop cancel and /playershop cancel, and all three end in
            // marketCancel.
            Compat.register(event.getDispatcher(), Commands.literal("market")
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("listing", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketCancel(player(c.getSource()), LongArgumentType.getLong(c, "listing"))))));

            Compat.register(event.getDispatcher(), Commands.literal("balance")
                    .executes(c -> EconomyService.balance(player(c.getSource()))));

            // word() reads a single token with no spaces, and the name is handed on as text, not
            // as a resolved player. The transfer is only requested here; /payconfirm and
            // /paycancel take no argument, so they can only act on something keyed to the calling
            // player.
            Compat.register(event.getDispatcher(), Commands.literal("pay")
                    .then(Commands.argument("player", StringArgumentType.word())
                            .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.requestPayment(player(c.getSource()), StringArgumentType.getString(c, "player"), LongArgumentType.getLong(c, "amount"))))));

            Compat.register(event.getDispatcher(), Commands.literal("payconfirm").executes(c -> EconomyService.confirmPayment(player(c.getSource()))));
            Compat.register(event.getDispatcher(), Commands.literal("paycancel").executes(c -> EconomyService.cancelPayment(player(c.getSource()))));
            Compat.register(event.getDispatcher(), Commands.literal("daily").executes(c -> EconomyService.daily(player(c.getSource()))));
            Compat.register(event.getDispatcher(), Commands.literal("baltop").executes(c -> EconomyService.baltop(player(c.getSource()))));
            // /rarity and the /pricecheck line below are aliases that call the same handler.
            Compat.register(event.getDispatcher(), Commands.literal("rarity").executes(c -> EconomyService.rarity(player(c.getSource()))));
            Compat.register(event.getDispatcher(), Commands.literal("pricecheck").executes(c -> EconomyService.rarity(player(c.getSource()))));

            // With no argument the first page is shown, so /transactions and /transactions 1
            // behave identically.
            Compat.register(event.getDispatcher(), Commands.literal("transactions")
                    .executes(c -> EconomyService.transactions(player(c.getSource()), 1))
                    .then(Commands.argument("page", LongArgumentType.longArg(1))
                            .executes(c -> EconomyService.transactions(player(c.getSource()), LongArgumentType.getLong(c, "page")))));

            // /bank and /bank balance both call bankShow. Deposit and withdraw amounts must be at
            // least 1, so a zero transfer never reaches the handler.
            Compat.register(event.getDispatcher(), Commands.literal("bank")
                    .executes(c -> EconomyService.bankShow(player(c.getSource())))
                    .then(Commands.literal("balance").executes(c -> EconomyService.bankShow(player(c.getSource()))))
                    .then(Commands.literal("deposit")
                            .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.bankDeposit(player(c.getSource()), LongArgumentType.getLong(c, "amount")))))
                    .then(Commands.literal("withdraw")
                            .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.bankWithdraw(player(c.getSource()), LongArgumentType.getLong(c, "amount"))))));

            // greedyString takes the rest of the input, spaces included, which is why the name
            // must stay the last argument of its branch. The buy and cancel branches reuse
            // marketBuy and marketCancel, so they take the same listing ids as /shop.
            Compat.register(event.getDispatcher(), Commands.literal("playershop")
                    .then(Commands.literal("name")
                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                    .executes(c -> EconomyService.setShopName(player(c.getSource()), StringArgumentType.getString(c, "name")))))
                    .then(Commands.literal("sell")
                            .then(Commands.argument("price", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.sell(player(c.getSource()), LongArgumentType.getLong(c, "price")))))
                    .then(Commands.literal("browse")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .executes(c -> EconomyService.playerShopBrowse(player(c.getSource()), StringArgumentType.getString(c, "player")))))
                    .then(Commands.literal("mine")
                            .executes(c -> EconomyService.playerShopMine(player(c.getSource()))))
                    .then(Commands.literal("buy")
                            .then(Commands.argument("listing", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketBuy(player(c.getSource()), LongArgumentType.getLong(c, "listing")))))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("listing", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.marketCancel(player(c.getSource()), LongArgumentType.getLong(c, "listing"))))));

            // Slots are parsed with longArg(0), so slot 0 is valid here, unlike listing ids. For
            // example, /servershop buy 0 is accepted, while /shop buy 0 fails to parse.
            Compat.register(event.getDispatcher(), Commands.literal("servershop")
                    .executes(c -> EconomyService.showServerShop(player(c.getSource())))
                    .then(Commands.literal("buy")
                            .then(Commands.argument("slot", LongArgumentType.longArg(0))
                                    .executes(c -> EconomyService.buyServerShop(player(c.getSource()), LongArgumentType.getLong(c, "slot"))))));

            // Same shape as /servershop: the bare command lists the offers, and buy takes a slot
            // that may be 0.
            Compat.register(event.getDispatcher(), Commands.literal("blackmarket")
                    .executes(c -> EconomyService.showBlackMarket(player(c.getSource())))
                    .then(Commands.literal("buy")
                            .then(Commands.argument("slot", LongArgumentType.longArg(0))
                                    .executes(c -> EconomyService.buyBlackMarket(player(c.getSource()), LongArgumentType.getLong(c, "slot"))))));

            // minutes is bounded to 1..1440, that is at most 24 hours (24 × 60). A bid needs the
            // auction id first, then the amount. claim takes no id, so it works on whatever
            // belongs to the caller.
            Compat.register(event.getDispatcher(), Commands.literal("auction")
                    .executes(c -> EconomyService.auctionList(player(c.getSource())))
                    .then(Commands.literal("list").executes(c -> EconomyService.auctionList(player(c.getSource()))))
                    .then(Commands.literal("start")
                            .then(Commands.argument("startingBid", LongArgumentType.longArg(1))
                                    .then(Commands.argument("minutes", LongArgumentType.longArg(1, 1440))
                                            .executes(c -> EconomyService.auctionStart(player(c.getSource()), LongArgumentType.getLong(c, "startingBid"), LongArgumentType.getLong(c, "minutes"))))))
                    .then(Commands.literal("bid")
                            .then(Commands.argument("auction", LongArgumentType.longArg(1))
                                    .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                            .executes(c -> EconomyService.auctionBid(player(c.getSource()), LongArgumentType.getLong(c, "auction"), LongArgumentType.getLong(c, "amount"))))))
                    .then(Commands.literal("claim").executes(c -> EconomyService.auctionClaim(player(c.getSource()))))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("auction", LongArgumentType.longArg(1))
                                    .executes(c -> EconomyService.auctionCancel(player(c.getSource()), LongArgumentType.getLong(c, "auction"))))));

            // requires applies to the whole subtree, so sources that fail Compat.isAdmin cannot
            // run any eco branch. These handlers receive the CommandSourceStack itself rather than
            // going through player, so a non-player source such as the console can use them. set
            // and bankset accept 0, while give and take need at least 1.
            Compat.register(event.getDispatcher(), Commands.literal("eco")
                    .requires(Compat::isAdmin)
                    .then(Commands.literal("give")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                            .executes(c -> EconomyService.adminGive(c.getSource(), StringArgumentType.getString(c, "player"), LongArgumentType.getLong(c, "amount"))))))
                    .then(Commands.literal("take")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                            .executes(c -> EconomyService.adminTake(c.getSource(), StringArgumentType.getString(c, "player"), LongArgumentType.getLong(c, "amount"))))))
                    .then(Commands.literal("set")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                            .executes(c -> EconomyService.adminSet(c.getSource(), StringArgumentType.getString(c, "player"), LongArgumentType.getLong(c, "amount"))))))
                    .then(Commands.literal("bankset")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                            .executes(c -> EconomyService.adminBankSet(c.getSource(), StringArgumentType.getString(c, "player"), LongArgumentType.getLong(c, "amount"))))))
                    .then(Commands.literal("balance")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .executes(c -> EconomyService.adminBalance(c.getSource(), StringArgumentType.getString(c, "player"))))));
        }

        /**
         * Receives deaths of every living entity, players included. No filtering happens here, so
         * any restriction on which deaths count lies inside mobDeath.
         */
        @SubscribeEvent
        public static void onLivingDeath(final LivingDeathEvent event) {
            EconomyService.mobDeath(event);
        }

        /**
         * A joining player is handed to EconomyService.onLogin for the greeting and the daily
         * reward reminder. On a server the player is always a ServerPlayer.
         */
        @SubscribeEvent
        public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
            // The pattern match both tests and casts. An entity that is not a ServerPlayer
            // produces no call at all rather than an error.
            if (event.getEntity() instanceof ServerPlayer player) EconomyService.onLogin(player);
        }

        /**
         * getPlayerOrException throws CommandSyntaxException when the source has no player, for
         * example a console or a command block. The exception propagates out of the command
         * lambda, so the EconomyService call is skipped and Brigadier reports the failure to the
         * source.
         */
        private static ServerPlayer player(final CommandSourceStack source) throws CommandSyntaxException {
            return source.getPlayerOrException();
        }
    }
}
