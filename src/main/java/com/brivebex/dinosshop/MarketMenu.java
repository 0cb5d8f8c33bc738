/*
 * Shows the market as a six-row, 54-slot chest screen that only displays items. Slots 0 to 44 hold
 * up to 45 listings, newest first, and the bottom row holds previous, balance and next controls.
 * refresh rebuilds the display from a fresh MarketData snapshot and records which listing id sits
 * in each slot. Clicks are intercepted, so clicking a listing slot buys through MarketService and
 * then refreshes, and nothing can be taken out of the display.
 */
package com.brivebex.dinosshop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MarketMenu extends ChestMenu {
    private static final int LISTING_SLOTS = 45;

    private final ServerPlayer viewer;
    private final SimpleContainer display;
    /**
     * Listing id for each display slot as of the last refresh; a stale id just fails in purchase
     * with NOT_FOUND.
     */
    private final List<Long> visibleListingIds = new ArrayList<>();
    private int page;

    private MarketMenu(int syncId, Inventory inventory, ServerPlayer viewer, int page) {
        // Builds the container here so the same instance is passed to ChestMenu and also kept in
        // display.
        this(syncId, inventory, viewer, new SimpleContainer(54), page);
    }

    private MarketMenu(int syncId, Inventory inventory, ServerPlayer viewer, SimpleContainer display, int page) {
        super(MenuType.GENERIC_9x6, syncId, inventory, display, 6);
        this.viewer = viewer;
        this.display = display;
        this.page = Math.max(0, page);
        // refresh runs last because it needs viewer and display to be set.
        refresh();
    }

    private MinecraftServer server() { return Compat.server(viewer); }

    public static void open(ServerPlayer player, int page) {
        Compat.openMenu(player, new MenuProvider() {
            @Override public Component getDisplayName() { return Compat.literal("Dino's Shop"); }
            // The menu is built for the player captured in open; the Player argument is not used.
            @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player ignored) {
                return new MarketMenu(syncId, inventory, player, page);
            }
        });
    }

    private void refresh() {
        display.clearContent();
        visibleListingIds.clear();
        List<MarketListing> all = MarketData.get(server()).listings().stream()
                .sorted(Comparator.comparingLong(MarketListing::createdAt).reversed())
                .collect(Collectors.toList());
        // Example: 100 listings give maxPage = 99 / 45 = 2, so a requested page 5 is clamped to 2.
        // Then start is 90 and end is 100, which fills slots 0 to 9.
        int maxPage = all.isEmpty() ? 0 : (all.size() - 1) / LISTING_SLOTS;
        page = Math.min(page, maxPage);
        int start = page * LISTING_SLOTS;
        int end = Math.min(start + LISTING_SLOTS, all.size());

        for (int index = start; index < end; index++) {
            MarketListing listing = all.get(index);
            ItemStack stack = listing.stack().copy();
            // Only the display copy is clamped to between one and its max stack size; the stored
            // listing keeps its real count.
            stack.setCount(Math.max(1, Math.min(stack.getCount(), stack.getMaxStackSize())));
            Compat.nameItem(stack, Compat.itemName(listing.stack()) + " | $" + listing.price() + " | "
                    + listing.sellerName() + " | #" + listing.id());
            display.setItem(index - start, stack);
            visibleListingIds.add(listing.id());
        }

        display.setItem(45, named(Items.ARROW, "Previous page"));
        display.setItem(49, named(Items.EMERALD,
                "Balance: $" + MarketData.get(server()).getBalance(Compat.uuid(viewer))));
        display.setItem(53, named(Items.ARROW, "Next page"));
        // Pushes the rebuilt slots to the client right away.
        broadcastChanges();
    }

    private static ItemStack named(Item item, String name) {
        ItemStack stack = new ItemStack(item);
        Compat.nameItem(stack, name);
        return stack;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput clickType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // Clicks on a listing slot past the visible ones do nothing.
        if (slot >= 0 && slot < LISTING_SLOTS) {
            if (slot < visibleListingIds.size()) {
                MarketService.buyListing(serverPlayer, visibleListingIds.get(slot));
                refresh();
            }
            return;
        }
        if (slot == 45) { if (page > 0) { page--; refresh(); } return; }
        if (slot == 49) { refresh(); return; }
        if (slot == 53) {
            // Advances only if the next page would start inside the list. With 100 listings, page
            // 1 may advance because 90 < 100, but page 2 stops because 135 is not below 100.
            if ((page + 1) * LISTING_SLOTS < MarketData.get(server()).listings().size()) {
                page++; refresh();
            }
            return;
        }
        // Unused bottom-row slots are swallowed. Player inventory slots and negative indices fall
        // through to the normal handling.
        if (slot >= 0 && slot < 54) return;
        super.clicked(slot, button, clickType, player);
    }

    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing in either direction.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * Double-click collecting takes nothing from the display slots either.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.container != display && super.canTakeItemForPickAll(carried, slot);
    }
}
