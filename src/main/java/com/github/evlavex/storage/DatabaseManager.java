package com.github.evlavex.storage;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionListing;
import com.github.evlavex.auction.ListingStatus;
import com.github.evlavex.order.Order;
import com.github.evlavex.order.OrderMatchMode;
import com.github.evlavex.order.OrderStatus;
import com.github.evlavex.util.ItemSerializer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;

/**
 * SQLite storage (database.db in the plugin folder) for accounts, auction listings, collect
 * entries and orders.
 *
 * <p>Every statement runs on one worker thread, in the order it was requested. That keeps the one
 * connection out of concurrent use, and it is why the guarded UPDATEs below settle races between
 * players: whichever request reaches the worker first wins. Futures complete on the worker, so a
 * callback must never wait on another future from this class; it would be waiting on its own
 * thread.
 */
public class DatabaseManager {

    /**
     * Something waiting in /ah collect: money, an item, or both. itemData is null when the entry
     * only carries money.
     */
    public record CollectEntry(int id, String itemData, double money, String reason) {}

    @FunctionalInterface
    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    @FunctionalInterface
    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private static final String UPSERT_ACCOUNT =
            "INSERT INTO accounts (uuid, name, balance, total_earned, total_spent) VALUES (?, ?, ?, ?, ?) "
            + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, balance = excluded.balance, "
            + "total_earned = excluded.total_earned, total_spent = excluded.total_spent";

    private final EvlaVexPlugin plugin;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SimpleEconommy-DB");
        // A daemon thread cannot keep the JVM alive if the plugin fails before shutdown() runs.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Opened and used only on the worker; shutdown() closes it once the worker has stopped.
     */
    private Connection connection;

    public DatabaseManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database and creates missing tables. The caller waits for this, because the
     * managers built right after it may query straight away. Throws if the database cannot be
     * opened, so the plugin does not run without storage.
     */
    public void initialize() {
        File folder = plugin.getDataFolder();
        folder.mkdirs();
        String url = "jdbc:sqlite:" + new File(folder, "database.db").getAbsolutePath();
        try {
            submit("initialize", () -> {
                connection = DriverManager.getConnection(url);
                createTables();
                return null;
            }).join();
        } catch (CompletionException e) {
            throw new IllegalStateException("Could not open " + url, e.getCause());
        }
    }

    /**
     * Stops taking requests, lets everything already queued finish (onDisable's final balance
     * save among it), then closes the connection. Requests made afterwards fail.
     */
    public void shutdown() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(30, TimeUnit.SECONDS)) {
                // Closing under a running statement could break it halfway; leave it to finish.
                plugin.getLogger().warning("Database writes still running after 30 seconds; connection left open");
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
    }

    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS accounts ("
                    + "uuid TEXT PRIMARY KEY, name TEXT, balance REAL NOT NULL, "
                    + "total_earned REAL NOT NULL DEFAULT 0, total_spent REAL NOT NULL DEFAULT 0)");
            // AUTOINCREMENT never hands out the id of a deleted row again, so an id a player saw
            // in a GUI or typed into a command cannot come to mean a different row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS auction_listings ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, seller_uuid TEXT NOT NULL, seller_name TEXT, "
                    + "item_data TEXT NOT NULL, price REAL NOT NULL, created_at INTEGER NOT NULL, "
                    + "expires_at INTEGER NOT NULL, status TEXT NOT NULL, buyer_uuid TEXT, buyer_name TEXT, "
                    + "collected INTEGER NOT NULL DEFAULT 0)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS collect_entries ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid TEXT NOT NULL, item_data TEXT, "
                    + "money REAL NOT NULL DEFAULT 0, reason TEXT, collected INTEGER NOT NULL DEFAULT 0)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, buyer_uuid TEXT NOT NULL, buyer_name TEXT, "
                    + "item_data TEXT NOT NULL, material TEXT NOT NULL, price_per REAL NOT NULL, "
                    + "amount_total INTEGER NOT NULL, amount_remaining INTEGER NOT NULL, "
                    + "reserved_money REAL NOT NULL, created_at INTEGER NOT NULL, status TEXT NOT NULL, "
                    + "match_mode TEXT NOT NULL)");
        }
    }

    // === Accounts ===

    /**
     * {balance, totalEarned, totalSpent}, or null when the player has no row yet.
     */
    public CompletableFuture<double[]> loadAccount(UUID uuid) {
        return submit("loadAccount", () -> first(query(
                "SELECT balance, total_earned, total_spent FROM accounts WHERE uuid = ?",
                rs -> new double[]{rs.getDouble(1), rs.getDouble(2), rs.getDouble(3)}, uuid)));
    }

    /**
     * Leaves an existing row alone, so a second create for the same player cannot reset a stored
     * balance.
     */
    public CompletableFuture<Void> createAccount(UUID uuid, String name, double balance) {
        return submit("createAccount", () -> {
            update("INSERT INTO accounts (uuid, name, balance) VALUES (?, ?, ?) ON CONFLICT(uuid) DO NOTHING",
                    uuid, name, balance);
            return null;
        });
    }

    public CompletableFuture<Void> saveBalance(UUID uuid, String name, double balance, double totalEarned, double totalSpent) {
        return submit("saveBalance", () -> {
            update(UPSERT_ACCOUNT, uuid, name, balance, totalEarned, totalSpent);
            return null;
        });
    }

    /**
     * One transaction, so an autosave is stored whole or not at all, with one disk sync instead of
     * one per account.
     */
    public CompletableFuture<Void> saveAllBalances(Map<UUID, double[]> values, Map<UUID, String> names) {
        // Copied on the caller's thread because the worker reads them later.
        Map<UUID, double[]> valuesCopy = new HashMap<>(values);
        Map<UUID, String> namesCopy = new HashMap<>(names);
        return submit("saveAllBalances", () -> inTransaction(() -> {
            try (PreparedStatement ps = connection.prepareStatement(UPSERT_ACCOUNT)) {
                for (Map.Entry<UUID, double[]> entry : valuesCopy.entrySet()) {
                    double[] v = entry.getValue();
                    bind(ps, entry.getKey(), namesCopy.get(entry.getKey()), v[0], v[1], v[2]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        }));
    }

    // === Auction listings ===

    public CompletableFuture<Integer> createListing(AuctionListing listing) {
        // Read on the caller's thread, so the row is what the listing held at this call.
        Object[] params = {listing.getSellerUuid(), listing.getSellerName(), listing.getItemData(),
                listing.getPrice(), listing.getCreatedAt(), listing.getExpiresAt(), listing.getStatus(),
                listing.isCollected() ? 1 : 0};
        return submit("createListing", () -> insert("INSERT INTO auction_listings "
                + "(seller_uuid, seller_name, item_data, price, created_at, expires_at, status, collected) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", params));
    }

    public CompletableFuture<AuctionListing> getListing(int id) {
        return submit("getListing", () -> first(query(
                "SELECT * FROM auction_listings WHERE id = ?", DatabaseManager::readListing, id)));
    }

    public CompletableFuture<List<AuctionListing>> getActiveListings() {
        return submit("getActiveListings", () -> query(
                "SELECT * FROM auction_listings WHERE status = 'ACTIVE' ORDER BY created_at DESC",
                DatabaseManager::readListing));
    }

    public CompletableFuture<List<AuctionListing>> getPlayerListings(UUID seller) {
        return submit("getPlayerListings", () -> query(
                "SELECT * FROM auction_listings WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC",
                DatabaseManager::readListing, seller));
    }

    /**
     * The seller's expired or cancelled listings whose item has not been taken back yet.
     */
    public CompletableFuture<List<AuctionListing>> getPlayerExpiredListings(UUID seller) {
        return submit("getPlayerExpiredListings", () -> query(
                "SELECT * FROM auction_listings WHERE seller_uuid = ? AND status IN ('EXPIRED', 'CANCELLED') "
                + "AND collected = 0 ORDER BY created_at DESC",
                DatabaseManager::readListing, seller));
    }

    /**
     * Listings still ACTIVE although their time has run out, for the expiration task to mark.
     */
    public CompletableFuture<List<AuctionListing>> getExpiredListings() {
        return submit("getExpiredListings", () -> query(
                "SELECT * FROM auction_listings WHERE status = 'ACTIVE' AND expires_at <= ? ORDER BY created_at DESC",
                DatabaseManager::readListing, System.currentTimeMillis()));
    }

    public CompletableFuture<Integer> countPlayerActiveListings(UUID seller) {
        return submit("countPlayerActiveListings", () -> first(query(
                "SELECT COUNT(*) FROM auction_listings WHERE seller_uuid = ? AND status = 'ACTIVE'",
                rs -> rs.getInt(1), seller)));
    }

    /**
     * The managers check the current status themselves before calling this. True when the row
     * changed.
     */
    public CompletableFuture<Boolean> updateListingStatus(int id, ListingStatus status) {
        return submit("updateListingStatus", () -> update(
                "UPDATE auction_listings SET status = ? WHERE id = ?", status, id) > 0);
    }

    /**
     * Claims the listing for the buyer only while it is still ACTIVE, so of two buyers only the
     * first gets true.
     */
    public CompletableFuture<Boolean> purchaseListing(int id, UUID buyer, String buyerName) {
        return submit("purchaseListing", () -> update(
                "UPDATE auction_listings SET status = 'SOLD', buyer_uuid = ?, buyer_name = ? WHERE id = ? AND status = 'ACTIVE'",
                buyer, buyerName, id) > 0);
    }

    /**
     * True only for the call that set the flag, so a repeated collect can be told from the first.
     */
    public CompletableFuture<Boolean> markListingCollected(int id) {
        return submit("markListingCollected", () -> update(
                "UPDATE auction_listings SET collected = 1 WHERE id = ? AND collected = 0", id) > 0);
    }

    public CompletableFuture<Boolean> removeListing(int id) {
        return submit("removeListing", () -> update("DELETE FROM auction_listings WHERE id = ?", id) > 0);
    }

    /**
     * Cancels rather than deletes, so sellers can still collect their items. Returns the listings
     * it cancelled, already showing CANCELLED.
     */
    public CompletableFuture<List<AuctionListing>> clearAllActiveListings() {
        return submit("clearAllActiveListings", () -> inTransaction(() -> {
            List<AuctionListing> cleared = query(
                    "SELECT * FROM auction_listings WHERE status = 'ACTIVE' ORDER BY created_at DESC",
                    DatabaseManager::readListing);
            update("UPDATE auction_listings SET status = 'CANCELLED' WHERE status = 'ACTIVE'");
            cleared.forEach(listing -> listing.setStatus(ListingStatus.CANCELLED));
            return cleared;
        }));
    }

    // === Collect entries ===

    public CompletableFuture<Void> addCollectEntry(UUID player, String itemData, double money, String reason) {
        return submit("addCollectEntry", () -> {
            update("INSERT INTO collect_entries (player_uuid, item_data, money, reason) VALUES (?, ?, ?, ?)",
                    player, itemData, money, reason);
            return null;
        });
    }

    /**
     * Uncollected entries, oldest first, so the collect view shows them in the order they came.
     */
    public CompletableFuture<List<CollectEntry>> getCollectEntries(UUID player) {
        return submit("getCollectEntries", () -> query(
                "SELECT id, item_data, money, reason FROM collect_entries WHERE player_uuid = ? AND collected = 0 ORDER BY id",
                rs -> new CollectEntry(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getString(4)), player));
    }

    /**
     * True only for the call that set the flag, so an entry cannot be paid out twice.
     */
    public CompletableFuture<Boolean> markCollectEntryCollected(int id) {
        return submit("markCollectEntryCollected", () -> update(
                "UPDATE collect_entries SET collected = 1 WHERE id = ? AND collected = 0", id) > 0);
    }

    // === Orders ===

    public CompletableFuture<Integer> createOrder(Order order) {
        Object[] params = {order.getBuyerUuid(), order.getBuyerName(), order.getItemData(), order.getMaterial(),
                order.getPricePer(), order.getAmountTotal(), order.getAmountRemaining(), order.getReservedMoney(),
                order.getCreatedAt(), order.getStatus(), order.getMatchMode()};
        return submit("createOrder", () -> insert("INSERT INTO orders (buyer_uuid, buyer_name, item_data, material, "
                + "price_per, amount_total, amount_remaining, reserved_money, created_at, status, match_mode) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params));
    }

    public CompletableFuture<Order> getOrder(int id) {
        return submit("getOrder", () -> first(query(
                "SELECT * FROM orders WHERE id = ?", DatabaseManager::readOrder, id)));
    }

    public CompletableFuture<List<Order>> getActiveOrders() {
        return submit("getActiveOrders", () -> query(
                "SELECT * FROM orders WHERE status = 'ACTIVE' ORDER BY created_at DESC", DatabaseManager::readOrder));
    }

    public CompletableFuture<List<Order>> getPlayerOrders(UUID buyer) {
        return submit("getPlayerOrders", () -> query(
                "SELECT * FROM orders WHERE buyer_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC",
                DatabaseManager::readOrder, buyer));
    }

    public CompletableFuture<Integer> countActiveOrders(UUID buyer) {
        return submit("countActiveOrders", () -> first(query(
                "SELECT COUNT(*) FROM orders WHERE buyer_uuid = ? AND status = 'ACTIVE'", rs -> rs.getInt(1), buyer)));
    }

    /**
     * True only when this call moved the order from ACTIVE to CANCELLED.
     */
    public CompletableFuture<Boolean> cancelOrder(int id) {
        return submit("cancelOrder", () -> update(
                "UPDATE orders SET status = 'CANCELLED' WHERE id = ? AND status = 'ACTIVE'", id) > 0);
    }

    /**
     * Takes amount and payout off the order (COMPLETED once nothing remains) and puts the
     * delivered items into a collect entry for the buyer, all in one transaction. False, with
     * nothing written, when the order is no longer ACTIVE, has fewer than amount left, or its item
     * can no longer be read.
     */
    public CompletableFuture<Boolean> fulfillOrder(int orderId, int amount, double payout) {
        return submit("fulfillOrder", () -> inTransaction(() -> {
            Order order = first(query("SELECT * FROM orders WHERE id = ?", DatabaseManager::readOrder, orderId));
            if (order == null || amount <= 0) return false;
            ItemStack item = ItemSerializer.fromBase64(order.getItemData());
            if (item == null) return false;
            item.setAmount(amount);
            String delivered = ItemSerializer.toBase64(item);
            if (delivered == null) return false;

            // The caller read the order in an earlier request and other fills may have run since,
            // so the WHERE clause checks status and stock again. In SET, amount_remaining is still
            // the value before this update.
            int changed = update("UPDATE orders SET amount_remaining = amount_remaining - ?, "
                    + "reserved_money = reserved_money - ?, "
                    + "status = CASE WHEN amount_remaining = ? THEN 'COMPLETED' ELSE status END "
                    + "WHERE id = ? AND status = 'ACTIVE' AND amount_remaining >= ?",
                    amount, payout, amount, orderId, amount);
            if (changed == 0) return false;

            update("INSERT INTO collect_entries (player_uuid, item_data, money, reason) VALUES (?, ?, 0, ?)",
                    order.getBuyerUuid(), delivered, "Order #" + orderId);
            return true;
        }));
    }

    // === Internal ===

    /**
     * Queues work on the worker. A failure is logged and completes the future exceptionally, so
     * callers that only chain on success simply stop.
     */
    private <T> CompletableFuture<T> submit(String action, SqlWork<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                try {
                    future.complete(work.run());
                } catch (SQLException | RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Database " + action + " failed", e);
                    future.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            plugin.getLogger().warning("Database " + action + " refused: the database is shut down");
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Commits everything work wrote, or on any exception rolls all of it back.
     */
    private <T> T inTransaction(SqlWork<T> work) throws SQLException {
        connection.setAutoCommit(false);
        try {
            T result = work.run();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    private <T> List<T> query(String sql, RowReader<T> reader, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> rows = new ArrayList<>();
                while (rs.next()) rows.add(reader.read(rs));
                return rows;
            }
        }
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /**
     * Returns the id SQLite generated for the new row.
     */
    private int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) throw new SQLException("No id generated");
                return keys.getInt(1);
            }
        }
    }

    /**
     * UUIDs and enums are stored as text (enums by name), everything else as given.
     */
    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof UUID) value = value.toString();
            else if (value instanceof Enum<?> e) value = e.name();
            ps.setObject(i + 1, value);
        }
    }

    private static <T> T first(List<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static AuctionListing readListing(ResultSet rs) throws SQLException {
        AuctionListing listing = new AuctionListing();
        listing.setId(rs.getInt("id"));
        listing.setSellerUuid(UUID.fromString(rs.getString("seller_uuid")));
        listing.setSellerName(rs.getString("seller_name"));
        listing.setItemData(rs.getString("item_data"));
        listing.setPrice(rs.getDouble("price"));
        listing.setCreatedAt(rs.getLong("created_at"));
        listing.setExpiresAt(rs.getLong("expires_at"));
        listing.setStatus(ListingStatus.valueOf(rs.getString("status")));
        listing.setCollected(rs.getInt("collected") != 0);
        return listing;
    }

    private static Order readOrder(ResultSet rs) throws SQLException {
        Order order = new Order();
        order.setId(rs.getInt("id"));
        order.setBuyerUuid(UUID.fromString(rs.getString("buyer_uuid")));
        order.setBuyerName(rs.getString("buyer_name"));
        order.setItemData(rs.getString("item_data"));
        order.setMaterial(rs.getString("material"));
        order.setPricePer(rs.getDouble("price_per"));
        order.setAmountTotal(rs.getInt("amount_total"));
        order.setAmountRemaining(rs.getInt("amount_remaining"));
        order.setReservedMoney(rs.getDouble("reserved_money"));
        order.setCreatedAt(rs.getLong("created_at"));
        order.setStatus(OrderStatus.valueOf(rs.getString("status")));
        order.setMatchMode(OrderMatchMode.valueOf(rs.getString("match_mode")));
        return order;
    }
}
