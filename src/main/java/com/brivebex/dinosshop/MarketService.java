/*
 * Turns player actions into market changes and chat feedback: listing the held item, buying a
 * listing and cancelling one. MarketData decides each outcome under its lock. These methods then
 * move items between the player and the market and report back, returning 1 on success and 0
 * otherwise.
 */
package com.brivebex.dinosshop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class MarketService {
    private MarketService() {}

    public static int listHeldItem(ServerPlayer player, long price) {
        ItemStack held = Compat.held(player);
        if (held.isEmpty()) {
            Compat.message(player, "Hold the item you want to sell in your main hand.");
            return 0;
        }

        // Emptying the hand before adding the listing keeps the item from existing twice. If
        // adding throws, for example when the save fails, the copy goes back to the player.
        ItemStack listedStack = held.copyAndClear();
        try {
            MarketListing listing = MarketData.get(Compat.server(player)).addListing(
                    Compat.uuid(player), Compat.playerName(player), price, listedStack);
            Compat.message(player, "Listed " + listedStack.getCount() + "x "
                    + Compat.itemName(listedStack) + " for $" + price + " (listing #" + listing.id() + ").");
            return 1;
        } catch (RuntimeException exception) {
            Compat.addToInventory(player, listedStack);
            Compat.message(player, "The item could not be listed. It was returned to you.");
            return 0;
        }
    }

    public static int buyListing(ServerPlayer player, long id) {
        MarketData.PurchaseResult result = MarketData.get(Compat.server(player))
                .purchase(id, Compat.uuid(player));
        if (result.status() == MarketData.PurchaseStatus.NOT_FOUND) {
            Compat.message(player, "That listing no longer exists.");
            return 0;
        }
        if (result.status() == MarketData.PurchaseStatus.OWN_LISTING) {
            Compat.message(player, "You cannot buy your own listing.");
            return 0;
        }
        if (result.status() == MarketData.PurchaseStatus.NOT_ENOUGH_MONEY) {
            Compat.message(player, "You need $" + result.listing().price() + ", but your balance is $"
                    + result.balance() + ".");
            return 0;
        }

        // The money has already moved in purchase. The buyer gets a copy of the stored stack, and
        // if addToInventory reports failure while items remain, the rest is dropped at the player.
        ItemStack purchased = result.listing().stack().copy();
        if (!Compat.addToInventory(player, purchased) && !purchased.isEmpty()) {
            Compat.drop(player, purchased);
            Compat.message(player, "Your inventory was full, so the remaining item was dropped.");
        }
        Compat.message(player, "Bought " + result.listing().stack().getCount() + "x "
                + Compat.itemName(result.listing().stack()) + " for $" + result.listing().price() + ".");
        return 1;
    }

    public static int cancelListing(ServerPlayer player, long id) {
        var canceled = MarketData.get(Compat.server(player)).cancel(id, Compat.uuid(player));
        if (canceled.isEmpty()) {
            Compat.message(player, "That listing does not exist or is not yours.");
            return 0;
        }
        ItemStack stack = canceled.get().stack().copy();
        // Delivered the same way as a purchase: whatever does not fit is dropped.
        if (!Compat.addToInventory(player, stack) && !stack.isEmpty()) Compat.drop(player, stack);
        Compat.message(player, "Cancelled listing #" + id + ".");
        return 1;
    }
}
