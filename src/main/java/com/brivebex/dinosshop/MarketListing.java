/*
 * One item offered for sale: id, seller, price, stack and creation time.
 */
package com.brivebex.dinosshop;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record MarketListing(
        long id,
        UUID sellerId,
        String sellerName,
        long price,
        ItemStack stack,
        long createdAt) {}
