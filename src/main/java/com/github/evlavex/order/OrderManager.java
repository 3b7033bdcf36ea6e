/*
 * Runs a buy-order market. A buyer's money is reserved when an order is placed, sellers hand over
 * matching inventory items for a per-item payout, and a buyer who cancels gets the reserved money
 * back. Each public operation loads or writes through DatabaseManager asynchronously and applies
 * balance changes only in the callbacks that follow. Listing and search load every active order,
 * search filters them against a parsed text and enchantment query, and both then sort by the
 * chosen OrderSort. Per-player match modes live only in memory and default to MATERIAL.
 */
package com.github.evlavex.order;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemSerializer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class OrderManager {

	public enum FulfillResult {
		/**
		 * Besides missing orders, NOT_FOUND also covers orders that are no longer active and item
		 * data that cannot be decoded.
		 */
		SUCCESS,
		NOT_FOUND,
		OWN_ORDER,
		NO_ITEMS,
		FAILED
	}

	private final EvlaVexPlugin plugin;
	private final DatabaseManager database;
	/**
	 * Players with no entry here get MATERIAL from getMatchMode.
	 */
	private final Map<UUID, OrderMatchMode> matchModes = new HashMap<>();

	public OrderManager(EvlaVexPlugin plugin, DatabaseManager database) {
		this.plugin = plugin;
		this.database = database;
	}

	/**
	 * Uses MATERIAL matching, so any item of the same type carrying at least the template's
	 * enchantments can fill the order.
	 */
	public CompletableFuture<Integer> createOrder(Player player, ItemStack item, int amount, double pricePer) {
		return createOrder(player, item, amount, pricePer, OrderMatchMode.MATERIAL);
	}

	// Returns -1 for invalid input, -2 if the payment failed, -3 if the order limit is reached
	public CompletableFuture<Integer> createOrder(Player player, ItemStack item, int amount, double pricePer, OrderMatchMode matchMode) {
		if (item == null || item.getType().isAir()) {
			return CompletableFuture.completedFuture(-1);
		}
		if (amount <= 0 || pricePer <= 0) {
			return CompletableFuture.completedFuture(-1);
		}

		int maxOrders = plugin.getConfigManager().getMaxOrdersPerPlayer();
		// The limit is checked before any money is taken, so a player already at the limit is
		// never charged.
		return database.countActiveOrders(player.getUniqueId()).thenCompose(count -> {
			if (count >= maxOrders) {
				return CompletableFuture.completedFuture(-3);
			}

			// The full cost is reserved up front: for example, 64 items at 2.5 each removes 160.0
			// from the buyer.
			double total = pricePer * amount;
			TransactionResult r = plugin.getEconomyManager().removeBalance(player.getUniqueId(), total);
			if (!r.success()) {
				return CompletableFuture.completedFuture(-2);
			}

			Order order = new Order();
			order.setBuyerUuid(player.getUniqueId());
			order.setBuyerName(player.getName());
			// The whole stack, meta included, is stored as the template that fulfillOrder and
			// searchOrders decode and match against.
			order.setItemData(ItemSerializer.toBase64(item));
			order.setMaterial(item.getType().name());
			order.setPricePer(pricePer);
			order.setAmountTotal(amount);
			order.setAmountRemaining(amount);
			// This is the amount cancelOrder refunds.
			order.setReservedMoney(total);
			order.setCreatedAt(System.currentTimeMillis());
			order.setStatus(OrderStatus.ACTIVE);
			order.setMatchMode(matchMode);

			return database.createOrder(order);
		});
	}

	public CompletableFuture<List<Order>> getActiveOrders(OrderSort sort) {
		// sortOrders reorders the database's list in place, so no copy is made.
		return database.getActiveOrders().thenApply(list -> { sortOrders(list, sort); return list; });
	}

	public CompletableFuture<List<Order>> searchOrders(String query, OrderSort sort) {
		SearchQuery parsed = parseQuery(query);
		return database.getActiveOrders().thenApply(list -> {
			List<Order> filtered = new ArrayList<>();
			for (Order order : list) {
				ItemStack item = ItemSerializer.fromBase64(order.getItemData());
				// Orders whose stored item cannot be decoded are left out of the search results.
				if (item == null) {
					continue;
				}
				if (matchesQuery(item, parsed)) {
					filtered.add(order);
				}
			}
			sortOrders(filtered, sort);
			return filtered;
		});
	}

	public CompletableFuture<List<Order>> getPlayerOrders(UUID uuid) {
		return database.getPlayerOrders(uuid);
	}

	public CompletableFuture<Boolean> cancelOrder(Player player, int orderId) {
		return database.getOrder(orderId).thenCompose(order -> {
			if (order == null) {
				return CompletableFuture.completedFuture(false);
			}
			// Only the buyer may cancel, and only while the order is active; every other case
			// returns false without touching any balance.
			if (!order.getBuyerUuid().equals(player.getUniqueId())) {
				return CompletableFuture.completedFuture(false);
			}
			if (!order.isActive()) {
				return CompletableFuture.completedFuture(false);
			}
			return database.cancelOrder(orderId).thenApply(success -> {
				// The refund follows a successful database cancel and pays back the reservedMoney
				// that was loaded before the cancel.
				if (success && order.getReservedMoney() > 0) {
					plugin.getEconomyManager().addBalance(player.getUniqueId(), order.getReservedMoney());
				}
				return success;
			});
		});
	}

	public CompletableFuture<FulfillResult> fulfillOrder(Player seller, int orderId) {
		return database.getOrder(orderId).thenCompose(order -> {
			if (order == null || !order.isActive()) {
				return CompletableFuture.completedFuture(FulfillResult.NOT_FOUND);
			}
			if (order.getBuyerUuid().equals(seller.getUniqueId())) {
				return CompletableFuture.completedFuture(FulfillResult.OWN_ORDER);
			}

			ItemStack target = ItemSerializer.fromBase64(order.getItemData());
			if (target == null) {
				return CompletableFuture.completedFuture(FulfillResult.NOT_FOUND);
			}

			// Counts matching items across the seller's whole inventory, summing the stacks.
			int available = countMatchingItems(seller, target, order.getMatchMode());
			if (available <= 0) {
				return CompletableFuture.completedFuture(FulfillResult.NO_ITEMS);
			}

			// Partial fills are allowed: with 40 matching items and 25 remaining, 25 are sold;
			// with 10 items and 25 remaining, 10 are sold.
			int toSell = Math.min(available, order.getAmountRemaining());
			// Items leave the inventory before the database call, so a failed fulfillment has to
			// put them back.
			List<ItemStack> removed = removeMatchingItems(seller, target, toSell, order.getMatchMode());
			if (removed.isEmpty()) {
				return CompletableFuture.completedFuture(FulfillResult.NO_ITEMS);
			}

			// Payout is per item sold, e.g. 10 items at 2.5 each pays 25.0.
			double payout = order.getPricePer() * toSell;
			return database.fulfillOrder(orderId, toSell, payout).thenApply(success -> {
				if (!success) {
					// Returns the exact snapshots that were taken; whatever no longer fits is
					// dropped at the seller's feet.
					restoreItems(seller, removed);
					return FulfillResult.FAILED;
				}
				// The seller is paid only after the database has recorded the fulfillment.
				plugin.getEconomyManager().addBalance(seller.getUniqueId(), payout);
				return FulfillResult.SUCCESS;
			});
		});
	}

	private int countMatchingItems(Player player, ItemStack target, OrderMatchMode matchMode) {
		int count = 0;
		for (ItemStack item : player.getInventory().getContents()) {
			if (item == null || item.getType().isAir()) {
				continue;
			}
			if (matchesOrderItem(item, target, matchMode)) {
				count += item.getAmount();
			}
		}
		return count;
	}

	/**
	 * Walks the slots by index so each slot can be cleared or shrunk. It returns clones sized to
	 * what was taken from each slot, and stops once the requested amount is reached. If fewer
	 * items are found, it returns only what it took, and an empty list means nothing was removed.
	 */
	private List<ItemStack> removeMatchingItems(Player player, ItemStack target, int amount, OrderMatchMode matchMode) {
		List<ItemStack> removed = new ArrayList<>();
		int remaining = amount;
		for (int i = 0; i < player.getInventory().getSize(); i++) {
			ItemStack item = player.getInventory().getItem(i);
			if (item == null || item.getType().isAir()) {
				continue;
			}
			if (!matchesOrderItem(item, target, matchMode)) {
				continue;
			}
			int take = Math.min(remaining, item.getAmount());
			ItemStack snapshot = item.clone();
			snapshot.setAmount(take);
			removed.add(snapshot);
			if (item.getAmount() <= take) {
				// A fully used slot is emptied instead of being left as a zero-amount stack.
				player.getInventory().setItem(i, null);
			} else {
				item.setAmount(item.getAmount() - take);
			}
			remaining -= take;
			if (remaining <= 0) {
				break;
			}
		}
		return removed;
	}

	private void restoreItems(Player player, List<ItemStack> removed) {
		for (ItemStack item : removed) {
			Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
			overflow.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
		}
	}

	/**
	 * STRICT needs an item just like the template. Otherwise material must match, and if the
	 * template has enchantments, the item needs each one at the same or a higher level, and extra
	 * enchantments are allowed.
	 */
	private boolean matchesOrderItem(ItemStack item, ItemStack target, OrderMatchMode matchMode) {
		if (matchMode == OrderMatchMode.STRICT) {
			return item.isSimilar(target);
		}
		if (item.getType() != target.getType()) {
			return false;
		}

		ItemMeta targetMeta = target.getItemMeta();
		if (targetMeta == null || targetMeta.getEnchants().isEmpty()) {
			return true;
		}

		ItemMeta itemMeta = item.getItemMeta();
		if (itemMeta == null || itemMeta.getEnchants().isEmpty()) {
			return false;
		}

		for (var enchant : targetMeta.getEnchants().entrySet()) {
			// getEnchantLevel gives 0 for a missing enchantment, so a template with Sharpness 3
			// accepts Sharpness 5 but rejects Sharpness 2 or no Sharpness at all.
			if (itemMeta.getEnchantLevel(enchant.getKey()) < enchant.getValue()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sorts in place. Equal prices fall back to newest first, so two orders at 2.0 list the one
	 * created later first.
	 */
	private static void sortOrders(List<Order> orders, OrderSort sort) {
		Comparator<Order> newest = Comparator.comparingLong(Order::getCreatedAt).reversed();
		Comparator<Order> comp;
		switch (sort) {
			case LOWEST_PRICE -> comp = Comparator.comparingDouble(Order::getPricePer).thenComparing(newest);
			case HIGHEST_PRICE -> comp = Comparator.comparingDouble(Order::getPricePer).reversed().thenComparing(newest);
			case NEWEST -> comp = newest;
			default -> comp = newest;
		}
		orders.sort(comp);
	}

	/**
	 * Lowercases the query and splits it on whitespace. Each word is either an enchantment, with
	 * an optional level, or a text term. For example, "diamond sword sharpness 5" gives the text
	 * terms "diamond" and "sword" plus sharpness at level 5 or higher, while "sharpness:5" gives
	 * the same enchantment in a single word.
	 */
	private static SearchQuery parseQuery(String query) {
		SearchQuery sq = new SearchQuery();
		if (query == null || query.isBlank()) {
			return sq;
		}

		String[] parts = query.toLowerCase().split("\\s+");
		for (int i = 0; i < parts.length; i++) {
			String token = parts[i];
			if (token.isBlank()) {
				continue;
			}
			String[] split = token.split(":", 2);
			String enchantKey = token;
			String levelPart = null;
			if (token.contains(":")) {
				enchantKey = split[0];
				levelPart = split[1];
			}

			Enchantment enchant = ENCHANT_LOOKUP.get(normalizeEnchantKey(enchantKey));
			if (enchant != null) {
				Integer level = null;
				if (levelPart != null) {
					// An unparsable level after the colon is dropped, and the next word is then
					// tried as the level instead.
					try { level = Integer.parseInt(levelPart); } catch (NumberFormatException ignored) { level = null; }
				}
				// Without a usable "name:level" form, the next word may hold the level
				if (level == null && i + 1 < parts.length) {
					// The increment consumes the numeric word so it is not also read as a text
					// term; a non-numeric next word is left for its own turn of the loop.
					try { level = Integer.parseInt(parts[i + 1]); i++; } catch (NumberFormatException ignored) { level = null; }
				}
				// A level of 0 means any level of the enchantment will do.
				sq.enchants.put(enchant, level == null ? 0 : level);
			} else {
				// Text terms are normalized the same way as item names, so "diamond_sword" becomes
				// "diamond sword" and matches the material DIAMOND_SWORD.
				sq.textTokens.add(normalizeSearchText(token));
			}
		}
		return sq;
	}

	/**
	 * Every text term must appear in either the material name or the display name. An item without
	 * a custom display name is checked against its material name twice.
	 */
	private static boolean matchesQuery(ItemStack item, SearchQuery query) {
		ItemMeta meta = item.getItemMeta();
		String materialName = normalizeSearchText(item.getType().name());
		String displayName = meta != null && meta.hasDisplayName() ? normalizeSearchText(ColorUtil.legacyToString(meta.displayName())) : materialName;

		for (String token : query.textTokens) {
			if (!materialName.contains(token) && !displayName.contains(token)) {
				return false;
			}
		}

		if (!query.enchants.isEmpty()) {
			if (meta == null || meta.getEnchants().isEmpty()) {
				return false;
			}
			for (var e : query.enchants.entrySet()) {
				int level = meta.getEnchantLevel(e.getKey());
				// A missing enchantment fails even when no minimum level was given.
				if (level == 0) {
					return false;
				}
				if (e.getValue() > 0 && level < e.getValue()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Built once when the class loads. Keys are normalized names mapped to their enchantments.
	 */
	private static final Map<String, Enchantment> ENCHANT_LOOKUP = buildEnchantLookup();

	private static Map<String, Enchantment> buildEnchantLookup() {
		Map<String, Enchantment> map = new HashMap<>();
		for (Enchantment ench : Enchantment.values()) {
			String key = ench.getKey().getKey();
			map.put(normalizeEnchantKey(key), ench);
			// Registers both the key and its underscore-free form, so both "silk_touch" and
			// "silktouch" resolve.
			map.put(normalizeEnchantKey(key.replace("_", "")), ench);
		}
		// Aliases overwrite or add entries; putAlias skips any alias whose target key is not
		// found.
		putAlias(map, "sharpness", "sharpness");
		putAlias(map, "power", "power");
		putAlias(map, "efficiency", "efficiency");
		putAlias(map, "fortune", "fortune");
		putAlias(map, "unbreaking", "unbreaking");
		putAlias(map, "haltbarkeit", "unbreaking");
		putAlias(map, "mending", "mending");
		putAlias(map, "silktouch", "silk_touch");
		putAlias(map, "silk_touch", "silk_touch");
		putAlias(map, "fireaspect", "fire_aspect");
		putAlias(map, "fire_aspect", "fire_aspect");
		putAlias(map, "looting", "looting");
		return map;
	}

	private static void putAlias(Map<String, Enchantment> map, String alias, String key) {
		Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(key));
		if (ench != null) {
			map.put(normalizeEnchantKey(alias), ench);
		}
	}

	/**
	 * Removes hyphens and spaces but keeps underscores, so "Fire-Aspect" becomes "fireaspect".
	 */
	private static String normalizeEnchantKey(String key) {
		return key.toLowerCase().replace("-", "").replace(" ", "");
	}

	/**
	 * Applied to both the query terms and the item names so that the contains checks compare like
	 * with like.
	 */
	private static String normalizeSearchText(String text) {
		return text.toLowerCase(Locale.ROOT).replace("_", " ").replace("-", " ").trim();
	}

	public OrderMatchMode getMatchMode(UUID uuid) {
		return matchModes.getOrDefault(uuid, OrderMatchMode.MATERIAL);
	}

	public void setMatchMode(UUID uuid, OrderMatchMode mode) {
		matchModes.put(uuid, mode);
	}

	/**
	 * Holds a parsed search: every text term is required, and each enchantment maps to its minimum
	 * level, where 0 means any.
	 */
	private static class SearchQuery {
		private final List<String> textTokens = new ArrayList<>();
		private final Map<Enchantment, Integer> enchants = new HashMap<>();
	}
}
