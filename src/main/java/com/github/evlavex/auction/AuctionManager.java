/*
 * Runs an auction house on top of a database layer and an economy layer. Listings are made from
 * the player's main-hand item, then bought, cancelled, expired and later collected. Database calls
 * return futures; the inventory, balance and message changes that follow are handed back to the
 * main server thread with runTask, after the asynchronous step has decided the outcome. Active
 * listings sit in a short-lived cache that every state change invalidates by zeroing its
 * timestamp. A per-buyer timestamp map throttles repeated purchase attempts, and searches turn a
 * query into text tokens and enchantment filters that are matched against deserialized items.
 */
package com.github.evlavex.auction;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.economy.EconomyManager;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.listener.GUIListener;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.ItemSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages auction listings: creation, purchase, expiration.
 */
public class AuctionManager {

    private final EvlaVexPlugin plugin;
    private final DatabaseManager database;
    private final EconomyManager economy;

    // Cached active listings with TTL
    private final List<AuctionListing> activeListingsCache = Collections.synchronizedList(new ArrayList<>());
    /**
     * Millisecond time of the last database load. Zero marks the cache as stale, because now minus
     * zero always exceeds the TTL. It is volatile because it is written from asynchronous
     * callbacks and read on other threads.
     */
    private volatile long lastCacheRefresh = 0;
    /**
     * Cached listings are served for at most 5 seconds after a load.
     */
    private static final long CACHE_TTL_MS = 5000L;

    // Purchase debounce (UUID -> timestamp)
    private final java.util.Map<java.util.UUID, Long> lastPurchaseAttempt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A buyer's attempt within 500 ms of their previous recorded attempt is refused.
     */
    private static final long DEBOUNCE_MS = 500L;
    /**
     * During cleanup, entries older than 5000 ms are dropped.
     */
    private static final long DEBOUNCE_CLEANUP_MS = 5000L;
    /**
     * Cleanup only runs once the map holds more than 2000 entries, so ordinary purchases never
     * scan it.
     */
    private static final int DEBOUNCE_MAX_ENTRIES = 2000;

    /**
     * Built once when the class loads. Keys are passed through normalizeEnchantKey, and parseQuery
     * looks names up with the same normalization.
     */
    private static final java.util.Map<String, Enchantment> ENCHANT_LOOKUP = buildEnchantLookup();

    public AuctionManager(EvlaVexPlugin plugin, DatabaseManager database, EconomyManager economy) {
        this.plugin = plugin;
        this.database = database;
        this.economy = economy;
    }

    /**
     * Start periodic tasks.
     */
    public void startExpirationTask() {
        // Runs processExpiredListings off the main thread, first after 1200 ticks and then every
        // 1200 ticks, which is 60 seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::processExpiredListings, 1200L, 1200L);
    }

    /**
     * Create an auction listing from the player's main hand item.
     * Returns listing ID, or -1, -2 (listing limit) or -3 (fee not affordable) on failure.
     */
    public CompletableFuture<Integer> createListing(Player player, double price, int amount) {
        // The hand stack is captured before the asynchronous count. The main-thread task later
        // compares it with the current hand to detect changes made in between.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) return CompletableFuture.completedFuture(-1);

        double minPrice = plugin.getConfigManager().getMinPrice();
        double maxPrice = plugin.getConfigManager().getMaxPrice();
        // A price outside the configured range returns -1, the same code as an empty hand.
        if (price < minPrice || price > maxPrice) {
            return CompletableFuture.completedFuture(-1);
        }

        int maxListings = plugin.getConfigManager().getMaxListingsPerPlayer();
        return database.countPlayerActiveListings(player.getUniqueId())
            .thenCompose(count -> {
                // The check is count >= max, so with a limit of 5 a player who already has 5
                // active listings gets -2. The bypass permission skips the check.
                if (!player.hasPermission("simpleeconommy.ah.bypasslimit") && count >= maxListings) {
                    return CompletableFuture.completedFuture(-2); // Too many listings
                }

                double feePercent = plugin.getConfigManager().getListingFeePercent();
                // Example: a price of 1000 with a 2.5% fee gives 25. Here the fee is only checked
                // against the balance; it is deducted later on the main thread, after the item has
                // been taken.
                double fee = price * (feePercent / 100.0);
                if (fee > 0 && !player.hasPermission("simpleeconommy.ah.bypasstax")) {
                    if (!economy.hasBalance(player.getUniqueId(), fee)) {
                        return CompletableFuture.completedFuture(-3); // Not enough for fee
                    }
                }

                // Clone the item fully
                ItemStack toSell = hand.clone();
                // Caps the amount at the stack size: asking for 64 from a stack of 16 lists 16.
                int sellAmount = Math.min(amount, hand.getAmount());
                toSell.setAmount(sellAmount);

                String itemData = ItemSerializer.toBase64(toSell);
                if (itemData == null) return CompletableFuture.completedFuture(-1);

                AuctionListing listing = new AuctionListing();
                listing.setSellerUuid(player.getUniqueId());
                listing.setSellerName(player.getName());
                listing.setItemData(itemData);
                listing.setPrice(price);
                listing.setCreatedAt(System.currentTimeMillis());
                // Duration is converted from hours to milliseconds; 24 hours adds 86,400,000 ms to
                // the current time.
                listing.setExpiresAt(System.currentTimeMillis() +
                    (plugin.getConfigManager().getListingDurationHours() * 3600L * 1000L));

                return database.createListing(listing).thenApply(listingId -> {
                    // Only a positive ID counts as created. Any other value is passed back to the
                    // caller unchanged, and nothing is removed from the player.
                    if (listingId > 0) {
                        listing.setId(listingId);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Re-validate to avoid duping if inventory changed during DB write
                            ItemStack currentHand = player.getInventory().getItemInMainHand();
                            // isSimilar compares everything except the amount. The stack may have
                            // grown or shrunk since the check, as long as it still holds
                            // sellAmount.
                            if (currentHand.isSimilar(hand) && currentHand.getAmount() >= sellAmount) {
                                currentHand.setAmount(currentHand.getAmount() - sellAmount);
                                if (currentHand.getAmount() <= 0) {
                                    player.getInventory().setItemInMainHand(null);
                                }

                                // The fee is deducted only after the item has been removed, under
                                // the same bypass check used earlier.
                                if (fee > 0 && !player.hasPermission("simpleeconommy.ah.bypasstax")) {
                                    economy.removeBalance(player.getUniqueId(), fee);
                                }
                            } else {
                                // Item changed/missing: the listing is cancelled and, since its
                                // item was never taken, marked collected so it cannot be claimed.
                                database.updateListingStatus(listingId, ListingStatus.CANCELLED);
                                database.markListingCollected(listingId);
                            }
                        });
                        // Runs immediately, before the main-thread removal task executes.
                        invalidateCache();
                    }
                    // The caller receives the ID even if the main-thread check later cancels the
                    // listing.
                    return listingId;
                });
            });
    }

    /**
     * Purchase an auction listing.
     */
    public CompletableFuture<PurchaseResult> purchaseListing(Player buyer, int listingId) {
        java.util.UUID buyerUuid = buyer.getUniqueId();
        long now = System.currentTimeMillis();
        // Prunes stale entries only when the map is large, keeping the common path to a single
        // lookup.
        if (lastPurchaseAttempt.size() > DEBOUNCE_MAX_ENTRIES) {
            cleanupPurchaseDebounce(now);
        }
        Long last = lastPurchaseAttempt.get(buyerUuid);
        // Example: a second click 300 ms after the first is refused as FAILED. The timestamp is
        // stored before the lookup, so attempts that fail later still count.
        if (last != null && now - last < DEBOUNCE_MS) {
            return CompletableFuture.completedFuture(PurchaseResult.FAILED);
        }
        lastPurchaseAttempt.put(buyerUuid, now);

        return database.getListing(listingId).thenCompose(listing -> {
            // A missing listing and a non-active one are both reported as NOT_FOUND.
            if (listing == null || !listing.isActive()) {
                return CompletableFuture.completedFuture(PurchaseResult.NOT_FOUND);
            }

            if (!plugin.getConfigManager().isAllowOwnPurchase() && listing.getSellerUuid().equals(buyerUuid)) {
                return CompletableFuture.completedFuture(PurchaseResult.OWN_LISTING);
            }

            double price = listing.getPrice();
            // This is an early balance check only; the debit that actually takes the money happens
            // later on the main thread.
            if (!economy.hasBalance(buyerUuid, price)) {
                return CompletableFuture.completedFuture(PurchaseResult.NOT_ENOUGH_MONEY);
            }

            // Atomic DB update FIRST (prevents double purchase)
            return database.purchaseListing(listingId, buyerUuid, buyer.getName())
                .thenApply(success -> {
                    // A false result from the database claim means another purchase took the
                    // listing first.
                    if (!success) return PurchaseResult.ALREADY_SOLD;

                    // The returned result reflects only the database claim. The debit, seller
                    // payout and item delivery all run afterwards in this task.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Take money
                        TransactionResult debit = economy.removeBalance(buyerUuid, price);
                        // The balance was checked before the claim but may have dropped since; on
                        // a failed debit the listing goes back to ACTIVE and the buyer gets
                        // nothing but the reason.
                        if (!debit.success()) {
                            database.updateListingStatus(listingId, ListingStatus.ACTIVE);
                            buyer.sendMessage(plugin.getMessageManager().get(debit.messageKey()));
                            return;
                        }

                        // Pay seller
                        double taxPercent = plugin.getConfigManager().getSellTaxPercent();
                        // Example: a price of 200 at a 5% tax gives 10 tax, so the seller receives
                        // 190. Buying your own listing is never taxed.
                        double tax = listing.getSellerUuid().equals(buyerUuid) ? 0 : price * (taxPercent / 100.0);
                        // The tax bypass is checked against the buyer's permission, not the
                        // seller's.
                        if (buyer.hasPermission("simpleeconommy.ah.bypasstax")) tax = 0;
                        double proceeds = price - tax;

                        // A loaded seller account is credited directly. Otherwise the proceeds
                        // become a collect entry with no item data, which is claimed later through
                        // collectMoneyEntry.
                        if (economy.isAccountLoaded(listing.getSellerUuid())) {
                            economy.addBalance(listing.getSellerUuid(), proceeds);
                        } else {
                            database.addCollectEntry(listing.getSellerUuid(), null, proceeds, "Sale of item #" + listingId);
                        }

                        // Give item to buyer
                        ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
                        // If the item cannot be deserialized, nothing is delivered and both
                        // messages name it "Unknown Item".
                        if (item != null) {
                            // addItem returns the stacks that did not fit. Each leftover stack is
                            // stored as a collect entry with zero money.
                            java.util.Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(item);
                            if (!overflow.isEmpty()) {
                                for (ItemStack leftover : overflow.values()) {
                                    String leftoverData = ItemSerializer.toBase64(leftover);
                                    database.addCollectEntry(buyerUuid, leftoverData, 0, "Purchase overflow #" + listingId);
                                }
                            }
                        }

                        // Notify seller
                        Player seller = Bukkit.getPlayer(listing.getSellerUuid());
                        if (seller != null && seller.isOnline()) {
                            String itemName = item != null ? getItemDisplayName(item) : "Unknown Item";
                            seller.sendMessage(plugin.getMessageManager().get("ah-sold-notification",
                                "%item%", itemName, "%price%", plugin.getMoneyFormatter().format(price),
                                "%tax%", plugin.getMoneyFormatter().format(tax)));
                        }

                        String itemName = item != null ? getItemDisplayName(item) : "Unknown Item";
                        buyer.sendMessage(plugin.getMessageManager().get("ah-bought",
                            "%item%", itemName, "%price%", plugin.getMoneyFormatter().format(price)));
                    });

                    // Invalidated from the asynchronous callback right after the claim, before the
                    // main-thread task runs.
                    invalidateCache();
                    return PurchaseResult.SUCCESS;
                });
        });
    }

    /**
     * Cancel a listing (returns item to seller via collect).
     */
    public CompletableFuture<Boolean> cancelListing(Player player, int listingId) {
        // Only the seller or a holder of the admin permission can cancel, and only an ACTIVE
        // listing. The item stays in the database and can be retrieved through collectListing,
        // which accepts CANCELLED listings that are not yet collected.
        return database.getListing(listingId).thenCompose(listing -> {
            if (listing == null) return CompletableFuture.completedFuture(false);
            if (listing.getStatus() != ListingStatus.ACTIVE) return CompletableFuture.completedFuture(false);

            boolean isOwner = listing.getSellerUuid().equals(player.getUniqueId());
            boolean isAdmin = player.hasPermission("simpleeconommy.ah.admin");
            if (!isOwner && !isAdmin) return CompletableFuture.completedFuture(false);

            // Only the status changes here; the cache is invalidated only when the update
            // succeeds.
            return database.updateListingStatus(listingId, ListingStatus.CANCELLED)
                .thenApply(success -> {
                    if (success) invalidateCache();
                    return success;
                });
        });
    }

    /**
     * Get expired listings for a player (to collect).
     */
    public CompletableFuture<List<AuctionListing>> getExpiredListings(java.util.UUID playerUuid) {
        return database.getPlayerExpiredListings(playerUuid);
    }

    /**
     * Collect an expired/cancelled listing (puts item into player inventory).
     */
    public CompletableFuture<Boolean> collectListing(Player player, int listingId) {
        // A listing can be collected only if it exists, is not yet collected, belongs to the
        // caller and is EXPIRED or CANCELLED.
        return database.getListing(listingId).thenApply(listing -> {
            if (listing == null) return false;
            if (listing.isCollected()) return false;
            if (!listing.getSellerUuid().equals(player.getUniqueId())) return false;
            if (listing.getStatus() != ListingStatus.EXPIRED && listing.getStatus() != ListingStatus.CANCELLED) {
                return false;
            }

            ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
            if (item == null) return false;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The stack is added and the listing marked collected only when all of it fits;
                // otherwise the inventory is left as it was and the listing stays collectable.
                if (GUIListener.fits(player.getInventory(), item)) {
                    player.getInventory().addItem(item);
                    database.markListingCollected(listingId);
                    player.sendMessage(plugin.getMessageManager().get("ah-collected-item", "%item%", getItemDisplayName(item)));
                } else {
                    player.sendMessage(plugin.getMessageManager().get("shop-inventory-full"));
                }
            });

            // True means the checks passed and the main-thread task was scheduled. It does not
            // mean the item fit; a full inventory still returns true and only gets a message.
            return true;
        });
    }

    /**
     * Get collect entries for a player.
     */
    public CompletableFuture<List<DatabaseManager.CollectEntry>> getCollectEntries(java.util.UUID playerUuid) {
        return database.getCollectEntries(playerUuid);
    }

    /**
     * Collect money from a collect entry.
     */
    public CompletableFuture<Void> collectMoneyEntry(Player player, int entryId, double money) {
        // The entry is marked collected first, and the money is credited on the main thread
        // afterwards. The amount credited is the caller's money argument; it is not read from the
        // entry here.
        return database.markCollectEntryCollected(entryId).thenRun(() -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                economy.addBalance(player.getUniqueId(), money);
                player.sendMessage(plugin.getMessageManager().get("ah-collected-money",
                    "%amount%", plugin.getMoneyFormatter().format(money)));
            });
        });
    }

    /**
     * Get all active listings (cached).
     */
    public CompletableFuture<List<AuctionListing>> getActiveListings() {
        return getActiveListings(AuctionSort.NEWEST);
    }

    /**
     * Get active listings with sorting.
     */
    public CompletableFuture<List<AuctionListing>> getActiveListings(AuctionSort sort) {
        long now = System.currentTimeMillis();
        // The cache is used only when it is younger than the TTL and not empty, so an empty cache
        // always triggers a reload. The copy lets sorting leave the shared cache's order
        // untouched.
        if (now - lastCacheRefresh < CACHE_TTL_MS && !activeListingsCache.isEmpty()) {
            List<AuctionListing> cached = new ArrayList<>(activeListingsCache);
            sortListings(cached, sort);
            return CompletableFuture.completedFuture(cached);
        }

        return database.getActiveListings().thenApply(listings -> {
            // Locks the synchronized list so that clear and addAll happen as one step for other
            // synchronized users. The timestamp is set only after the list is filled.
            synchronized (activeListingsCache) {
                activeListingsCache.clear();
                activeListingsCache.addAll(listings);
                lastCacheRefresh = System.currentTimeMillis();
            }
            // Sorts the list the database returned; the cache already holds its own copy in load
            // order.
            sortListings(listings, sort);
            return new ArrayList<>(listings);
        });
    }

    /**
     * Get a player's own listings.
     */
    public CompletableFuture<List<AuctionListing>> getPlayerListings(java.util.UUID uuid) {
        return database.getPlayerListings(uuid);
    }

    /**
     * Search active listings by material name or enchantment.
     * Examples: "diamond", "sharpness 5", "fortune 3", "diamond sword"
     */
    public CompletableFuture<List<AuctionListing>> searchListings(String query, AuctionSort sort) {
        SearchQuery parsed = parseQuery(query);
        // Always queries the database and bypasses the cache. Every active listing is deserialized
        // on each search, and listings that fail to deserialize are skipped.
        return database.getActiveListings().thenApply(listings -> {
            List<AuctionListing> filtered = new ArrayList<>();
            for (AuctionListing listing : listings) {
                ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
                if (item == null) continue;
                if (matchesQuery(item, parsed)) {
                    filtered.add(listing);
                }
            }
            sortListings(filtered, sort);
            return filtered;
        });
    }

    /**
     * Admin: Remove any listing.
     */
    public CompletableFuture<Boolean> adminRemoveListing(int listingId) {
        return database.getListing(listingId).thenCompose(listing -> {
            if (listing == null) return CompletableFuture.completedFuture(false);
            // Active listings are cancelled, so their items stay collectable. Listings in any
            // other state go to removeListing, and the cache is left alone.
            if (listing.getStatus() == ListingStatus.ACTIVE) {
                return database.updateListingStatus(listingId, ListingStatus.CANCELLED)
                    .thenApply(success -> {
                        if (success) invalidateCache();
                        return success;
                    });
            }
            return database.removeListing(listingId);
        });
    }

    /**
     * Admin: Clear all active listings.
     */
    public CompletableFuture<Integer> adminClearAll() {
        return database.clearAllActiveListings().thenApply(cleared -> {
            invalidateCache();
            // Reports how many listings the database cleared.
            return cleared.size();
        });
    }

    // === Internal ===

    private void processExpiredListings() {
        database.getExpiredListings().thenAccept(expired -> {
            for (AuctionListing listing : expired) {
                // Status updates are fired without waiting for them. A notification is scheduled
                // for each listing, so a seller with three expiring listings gets three messages.
                database.updateListingStatus(listing.getId(), ListingStatus.EXPIRED);

                // Notify seller
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player seller = Bukkit.getPlayer(listing.getSellerUuid());
                    if (seller != null && seller.isOnline()) {
                        seller.sendMessage(plugin.getMessageManager().get("ah-expired"));
                    }
                });
            }

            if (!expired.isEmpty()) {
                invalidateCache();
            }
        });
    }

    private void invalidateCache() {
        // Cached entries remain in the list, but the next getActiveListings call sees the cache as
        // expired and reloads from the database.
        lastCacheRefresh = 0;
    }

    private void cleanupPurchaseDebounce(long now) {
        // Keeps entries from the last 5 seconds and drops everything older.
        lastPurchaseAttempt.entrySet().removeIf(e -> now - e.getValue() > DEBOUNCE_CLEANUP_MS);
    }

    /**
     * Uses a custom display name if the item has one. Otherwise it title-cases the material name,
     * so DIAMOND_SWORD becomes "Diamond Sword".
     */
    public static String getItemDisplayName(ItemStack item) {
        if (item == null) return "Unknown";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return com.github.evlavex.util.ColorUtil.legacyToString(item.getItemMeta().displayName());
        }
        String name = item.getType().name().toLowerCase().replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (!sb.isEmpty()) sb.append(" ");
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    private static void sortListings(List<AuctionListing> listings, AuctionSort sort) {
        // Ties in price fall back to newest first. Under LOWEST_PRICE, two listings at 100 created
        // at times 10 and 20 are ordered 20 then 10.
        Comparator<AuctionListing> newest = Comparator.comparingLong(AuctionListing::getCreatedAt).reversed();
        Comparator<AuctionListing> comp = switch (sort) {
            case NEWEST -> newest;
            case LOWEST_PRICE -> Comparator.comparingDouble(AuctionListing::getPrice).thenComparing(newest);
            case HIGHEST_PRICE -> Comparator.comparingDouble(AuctionListing::getPrice).reversed().thenComparing(newest);
        };
        listings.sort(comp);
    }

    /**
     * Lowercases the query and splits it on whitespace. Each token becomes either an enchantment
     * filter or a text token. "diamond sharpness 5" gives text ["diamond"] and sharpness with
     * minimum level 5; "fortune" alone gives level 0, meaning any level.
     */
    private static SearchQuery parseQuery(String query) {
        SearchQuery sq = new SearchQuery();
        if (query == null || query.isBlank()) {
            return sq;
        }

        String[] parts = query.toLowerCase().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isBlank()) continue;

            String token = part.trim();
            String name = token;
            Integer level = null;

            // Support format "sharpness:5"
            if (token.contains(":")) {
                // In the name:level form, the name part is looked up. An unparsable level leaves
                // level null, so the following token may still be taken as the level.
                String[] p = token.split(":", 2);
                name = p[0];
                try { level = Integer.parseInt(p[1]); } catch (NumberFormatException ignored) {}
            }

            Enchantment ench = ENCHANT_LOOKUP.get(normalizeEnchantKey(name));
            if (ench != null) {
                if (level == null && i + 1 < parts.length) {
                    try {
                        level = Integer.parseInt(parts[i + 1]);
                        // The number is consumed as the level, so it is not also treated as a text
                        // token.
                        i++; // consume number
                    } catch (NumberFormatException ignored) {}
                }
                sq.enchants.put(ench, level == null ? 0 : level);
            } else {
                // A token that is not an enchantment is kept whole, including any colon part.
                // Underscores and hyphens become spaces, so "diamond_sword" becomes "diamond
                // sword".
                sq.textTokens.add(normalizeSearchText(token));
            }
        }
        return sq;
    }

    private static boolean matchesQuery(ItemStack item, SearchQuery query) {
        ItemMeta meta = item.getItemMeta();
        String materialName = normalizeSearchText(item.getType().name());
        String displayName = meta != null && meta.hasDisplayName()
            ? normalizeSearchText(com.github.evlavex.util.ColorUtil.legacyToString(meta.displayName()))
            : materialName;

        // Every text token must appear as a substring of the material name or the display name,
        // both normalized. For example, "sword" matches DIAMOND_SWORD through "diamond sword".
        for (String token : query.textTokens) {
            if (!materialName.contains(token) && !displayName.contains(token)) {
                return false;
            }
        }

        if (!query.enchants.isEmpty()) {
            if (meta == null || meta.getEnchants().isEmpty()) return false;
            for (var e : query.enchants.entrySet()) {
                // The query level works as a minimum: "sharpness 3" matches Sharpness 5 but not
                // Sharpness 2. A query level of 0 only requires the enchantment to be present.
                int level = meta.getEnchantLevel(e.getKey());
                if (level == 0) return false;
                if (e.getValue() > 0 && level < e.getValue()) return false;
            }
        }

        return true;
    }

    private static java.util.Map<String, Enchantment> buildEnchantLookup() {
        java.util.Map<String, Enchantment> map = new java.util.HashMap<>();
        for (Enchantment ench : Enchantment.values()) {
            // Each enchantment is registered under its key and again with underscores removed, so
            // both "silk_touch" and "silktouch" resolve.
            String key = ench.getKey().getKey(); // e.g. "sharpness"
            map.put(normalizeEnchantKey(key), ench);
            map.put(normalizeEnchantKey(key.replace("_", "")), ench);
        }

        // Common aliases
        putAlias(map, "sharpness", "sharpness");
        putAlias(map, "power", "power");
        putAlias(map, "efficiency", "efficiency");
        putAlias(map, "fortune", "fortune");
        putAlias(map, "unbreaking", "unbreaking");
        // Aliases are added after the registry entries and can map a different word to an existing
        // enchantment, as "haltbarkeit" maps to unbreaking.
        putAlias(map, "haltbarkeit", "unbreaking");
        putAlias(map, "mending", "mending");
        putAlias(map, "silktouch", "silk_touch");
        putAlias(map, "silk_touch", "silk_touch");
        putAlias(map, "fireaspect", "fire_aspect");
        putAlias(map, "fire_aspect", "fire_aspect");
        putAlias(map, "looting", "looting");
        return map;
    }

    private static void putAlias(java.util.Map<String, Enchantment> map, String alias, String key) {
        // An alias is skipped if its target key is not a registered enchantment.
        Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(key));
        if (ench != null) {
            map.put(normalizeEnchantKey(alias), ench);
        }
    }

    private static String normalizeEnchantKey(String key) {
        // Lowercases with the default locale and strips hyphens and spaces, so "Fire-Aspect"
        // becomes "fireaspect".
        return key.toLowerCase().replace("-", "").replace(" ", "");
    }

    private static String normalizeSearchText(String text) {
        // Uses the root locale and turns underscores and hyphens into spaces, so material names
        // compare like the words a player types.
        return text.toLowerCase(java.util.Locale.ROOT)
            .replace("_", " ")
            .replace("-", " ")
            .trim();
    }

    /**
     * Holds the parsed query. Every text token must match, and each enchantment maps to a minimum
     * level, where 0 means any level.
     */
    private static class SearchQuery {
        private final List<String> textTokens = new ArrayList<>();
        private final java.util.Map<Enchantment, Integer> enchants = new java.util.HashMap<>();
    }
}
