/*
 * Prices items for the shop from a fixed table of base unit values, keyed by full "minecraft:"
 * ids. estimate blends that value with the median per-unit price of matching listings read from
 * the EconomyStore, and low, high and tax all derive from estimate. dailyOffers and blackOffers
 * build repeatable offer lists from two fixed id pools, sizing each amount, price and stock from
 * the unit value. Most products of values and counts go through safeMultiply, which saturates at
 * Long.MAX_VALUE instead of wrapping.
 */
package com.brivebex.dinosshop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.world.item.ItemStack;

public final class PriceBook {
  /**
   * Filled once in the static block and only read afterwards; ids missing from it are priced by
   * the fallback in unitValue.
   */
  private static final Map<String, Long> UNIT = new HashMap<>();
  /**
   * Every id here has a table entry. The order matters, because it is shuffled with a seed, so
   * reordering entries changes the offers produced for a given day.
   */
  private static final String[] DAILY_IDS = {
      "minecraft:dirt", "minecraft:cobblestone", "minecraft:sand", "minecraft:glass", "minecraft:oak_log",
      "minecraft:spruce_log", "minecraft:cherry_log", "minecraft:mangrove_log", "minecraft:bamboo", "minecraft:coal",
      "minecraft:iron_ingot", "minecraft:copper_ingot", "minecraft:gold_ingot", "minecraft:redstone", "minecraft:lapis_lazuli",
      "minecraft:quartz", "minecraft:amethyst_shard", "minecraft:obsidian", "minecraft:glowstone", "minecraft:sea_lantern",
      "minecraft:diamond", "minecraft:emerald", "minecraft:netherite_scrap", "minecraft:ender_pearl", "minecraft:blaze_rod",
      "minecraft:ghast_tear", "minecraft:ender_eye", "minecraft:leather", "minecraft:string", "minecraft:gunpowder",
      "minecraft:bone", "minecraft:slime_ball", "minecraft:phantom_membrane", "minecraft:prismarine_shard", "minecraft:nautilus_shell",
      "minecraft:shulker_shell", "minecraft:turtle_scute", "minecraft:paper", "minecraft:book", "minecraft:arrow",
      "minecraft:firework_rocket", "minecraft:cooked_beef", "minecraft:golden_carrot", "minecraft:honey_bottle", "minecraft:experience_bottle",
      "minecraft:name_tag", "minecraft:saddle", "minecraft:anvil", "minecraft:totem_of_undying", "minecraft:elytra",
      "minecraft:trident", "minecraft:enchanted_golden_apple"
  };
  /**
   * Nine of these 24 ids are picked per window.
   */
  private static final String[] BLACK_IDS = {
      "minecraft:diamond", "minecraft:emerald", "minecraft:netherite_scrap", "minecraft:netherite_ingot", "minecraft:shulker_shell",
      "minecraft:totem_of_undying", "minecraft:elytra", "minecraft:trident", "minecraft:enchanted_golden_apple", "minecraft:nether_star",
      "minecraft:wither_skeleton_skull", "minecraft:heart_of_the_sea", "minecraft:nautilus_shell", "minecraft:experience_bottle", "minecraft:ender_pearl",
      "minecraft:blaze_rod", "minecraft:ghast_tear", "minecraft:slime_ball", "minecraft:phantom_membrane", "minecraft:firework_rocket",
      "minecraft:golden_carrot", "minecraft:obsidian", "minecraft:ancient_debris", "minecraft:beacon"
  };

  static {
    put("dirt", 1L);
    put("cobblestone", 1L);
    put("sand", 2L);
    put("glass", 3L);
    put("oak_log", 5L);
    put("spruce_log", 5L);
    put("cherry_log", 6L);
    put("mangrove_log", 6L);
    put("bamboo", 1L);
    put("coal", 8L);
    put("iron_ingot", 18L);
    put("copper_ingot", 10L);
    put("gold_ingot", 30L);
    put("redstone", 5L);
    put("lapis_lazuli", 7L);
    put("quartz", 8L);
    put("amethyst_shard", 9L);
    put("obsidian", 28L);
    put("glowstone", 18L);
    put("sea_lantern", 32L);
    put("diamond", 220L);
    put("emerald", 140L);
    put("netherite_scrap", 620L);
    put("netherite_ingot", 2600L);
    put("ancient_debris", 650L);
    put("ender_pearl", 28L);
    put("blaze_rod", 45L);
    put("ghast_tear", 120L);
    put("ender_eye", 100L);
    put("leather", 8L);
    put("string", 4L);
    put("gunpowder", 10L);
    put("bone", 4L);
    put("slime_ball", 18L);
    put("phantom_membrane", 70L);
    put("prismarine_shard", 12L);
    put("nautilus_shell", 160L);
    put("shulker_shell", 420L);
    put("turtle_scute", 180L);
    put("paper", 2L);
    put("book", 14L);
    put("arrow", 2L);
    put("firework_rocket", 8L);
    put("cooked_beef", 8L);
    put("golden_carrot", 18L);
    put("honey_bottle", 16L);
    put("experience_bottle", 32L);
    put("name_tag", 250L);
    put("saddle", 320L);
    put("anvil", 600L);
    put("totem_of_undying", 1800L);
    put("elytra", 6500L);
    put("trident", 4200L);
    put("enchanted_golden_apple", 3800L);
    put("nether_star", 5200L);
    put("wither_skeleton_skull", 1400L);
    put("heart_of_the_sea", 1500L);
    put("beacon", 7000L);
    put("dragon_egg", 20000L);
    put("netherite_block", 22000L);
  }

  private PriceBook() {
  }

  /**
   * The prefix makes keys match the full ids returned by Compat.itemId and used in both pools.
   */
  private static void put(String id, long value) {
    UNIT.put("minecraft:" + id, value);
  }

  /**
   * Unknown ids fall back to 10, so "minecraft:stone" is worth 10 per unit.
   */
  static long unitValue(String itemId) {
    return UNIT.getOrDefault(itemId, 10L);
  }

  static long estimate(ItemStack stack, EconomyStore store) {
    String id = Compat.itemId(stack);
    // The count is clamped to 1, so an empty stack is still priced as one unit.
    long estimate = safeMultiply(unitValue(id), Math.max(1, Compat.count(stack)));
    List<Long> unitPrices = new ArrayList<>();
    // Holding the store's monitor only excludes other code that synchronizes on the same store
    // object.
    synchronized (store) {
      for (EconomyStore.Listing listing : store.listings.values()) {
        // A listing whose SNBT fails to parse is skipped, so one bad listing cannot abort the
        // estimate.
        try {
          ItemStack seen = Compat.stackFromSnbt(store.server.get(), listing.itemSnbt);
          if (!Compat.itemId(seen).equals(id)) {
            continue;
          }
          int seenCount = Math.max(1, Compat.count(seen));
          // Integer division floored at 1: a listing of 16 items for 100 gives 6 per unit.
          unitPrices.add(Math.max(1L, listing.price / seenCount));
        } catch (RuntimeException ignored) {
        }
      }
    }
    if (!unitPrices.isEmpty()) {
      // Blend the base value with the median per-unit price of matching listings, weighted 1:2.
      Collections.sort(unitPrices);
      // For an even size this takes the upper middle value: [10, 20, 30, 40] gives index 2, so 30.
      long median = unitPrices.get(unitPrices.size() / 2);
      long marketEstimate = safeMultiply(median, Math.max(1, Compat.count(stack)));
      // The sum saturates like the multiplies, so a huge median cannot overflow it. Example:
      // base 18 per unit, median 30, count 1 gives (18 + 60) / 3 = 26.
      estimate = EconomyStore.safeAdd(estimate, safeMultiply(marketEstimate, 2L)) / 3L;
    }
    // Keeps the estimate at least 1, so the bands and tax below never start from zero.
    return Math.max(1L, estimate);
  }

  static long low(ItemStack stack, EconomyStore store) {
    // These bands are 70% and 140% of the estimate, never below 1. The hundreds and the rest are
    // scaled apart, which gives the same result as estimate * 70 / 100 without overflowing.
    long estimate = estimate(stack, store);
    // Example: estimate 26 gives 0 * 70 + 26 * 70 / 100 = 18.
    return Math.max(1L, estimate / 100L * 70L + estimate % 100L * 70L / 100L);
  }

  static long high(ItemStack stack, EconomyStore store) {
    long estimate = estimate(stack, store);
    // Example: estimate 26 gives 26 * 140 / 100 = 36.
    return Math.max(1L, estimate / 100L * 140L + estimate % 100L * 140L / 100L);
  }

  /**
   * Tax depends on how far the asking price exceeds high: above 4 times high it is 25%, above 2
   * times it is 10%, otherwise nothing.
   */
  static long tax(ItemStack stack, long price, EconomyStore store) {
    long fair = high(stack, store);
    int pct = price > safeMultiply(fair, 4L) ? 25 : price > safeMultiply(fair, 2L) ? 10 : 0;
    if (pct == 0) {
      return 0;
    }
    // The price is divided before scaling, so a taxed price under 100 yields 0 and is raised to 1.
    // Example: high 36 and price 100 exceed 72, so the tax is 10.
    return Math.max(1, price / 100L * pct);
  }

  /**
   * Tiers are tested from the top and the first match wins; matching on suffixes means any id
   * ending in, say, "diamond" counts as RARE. The unit table is not consulted.
   */
  static String rarity(ItemStack stack) {
    String id = Compat.itemId(stack);
    if (id.endsWith("dragon_egg") || id.endsWith("elytra") || id.endsWith("enchanted_golden_apple")) {
      return "LEGENDARY";
    }
    if (id.endsWith("nether_star") || id.endsWith("totem_of_undying") || id.endsWith("trident") || id.endsWith("netherite_block") || id.endsWith("beacon")) {
      return "EPIC";
    }
    if (id.endsWith("netherite_ingot") || id.endsWith("netherite_scrap") || id.endsWith("shulker_shell") || id.endsWith("heart_of_the_sea")
        || id.endsWith("wither_skeleton_skull") || id.endsWith("diamond")) {
      return "RARE";
    }
    if (id.endsWith("emerald") || id.endsWith("ancient_debris") || id.endsWith("name_tag") || id.endsWith("saddle") || id.endsWith("ghast_tear")) {
      return "UNCOMMON";
    }
    return "COMMON";
  }

  static List<Offer> dailyOffers(long day) {
    // The XOR constants keep daily and black-market seeds apart, so the same number does not
    // give matching shuffles.
    return offers(DAILY_IDS, day ^ 0xd4117L, 18, false);
  }

  static List<Offer> blackOffers(long window) {
    return offers(BLACK_IDS, window ^ 0xb1accL, 9, true);
  }

  // Deterministic for a given seed: the same seed always yields the same offers.
  private static List<Offer> offers(String[] ids, long seed, int count, boolean black) {
    // The pool is copied into an ArrayList because List.of is immutable and cannot be shuffled.
    List<String> pool = new ArrayList<>(List.of(ids));
    Collections.shuffle(pool, new Random(seed));
    List<Offer> offers = new ArrayList<>();
    // A second generator with a derived seed drives amounts, prices and stock, separate from the
    // shuffle.
    Random random = new Random(seed * 31L + 17L);
    for (int i = 0; i < Math.min(count, pool.size()); i++) {
      String id = pool.get(i);
      long unit = unitValue(id);
      // Amount tiers by unit value: 1000 or more gives 1, 200 to 999 gives 1 to 3, 50 to 199 gives
      // 2 to 8, and below 50 gives 8 to 32. A diamond at 220 therefore comes in 1 to 3.
      int amount = unit >= 1000 ? 1 : unit >= 200 ? 1 + random.nextInt(3) : unit >= 50 ? 2 + random.nextInt(7) : 8 + random.nextInt(25);
      long base = safeMultiply(unit, amount);
      // Black-market prices fall between 75% and 175% of base, daily prices between 65% and 135%.
      // Example: iron at 18 times 10 gives 180, and a factor of 100 keeps the price at 180.
      long price = Math.max(1L, base * (black ? 75 + random.nextInt(101) : 65 + random.nextInt(71)) / 100L);
      // Black-market stock is 1 to 3 and daily stock is 3 to 12.
      int stock = black ? 1 + random.nextInt(3) : 3 + random.nextInt(10);
      // The slot is the offer's 0-based position in the returned list.
      offers.add(new Offer(i, id, amount, price, stock));
    }
    return offers;
  }

  /**
   * Returns 0 when either operand is zero or negative, and Long.MAX_VALUE when the product would
   * exceed it.
   */
  private static long safeMultiply(long left, long right) {
    if (left <= 0 || right <= 0) {
      return 0;
    }
    if (left > Long.MAX_VALUE / right) {
      return Long.MAX_VALUE;
    }
    return left * right;
  }

  record Offer(int slot, String itemId, int count, long price, int stock) {
  }
}
