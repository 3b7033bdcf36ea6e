package com.github.evlavex.economy;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.storage.DatabaseManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * Economy manager with database persistence.
 */
public class EconomyManager {

    private final EvlaVexPlugin plugin;
    private final DatabaseManager database;
    /**
     * Concurrent map, because the loadAccount callbacks may put entries from a different thread
     * than the callers that read them.
     */
    private final Map<UUID, EconomyAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Players whose load is still running. A quit removes the entry, so a load that finishes
     * afterwards drops the account again instead of leaving it cached for nobody to unload.
     */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();
    private double startingBalance;
    private double maxBalance;
    private boolean allowNegative;

    public EconomyManager(EvlaVexPlugin plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        reloadSettings();
    }

    public void reloadSettings() {
        // These defaults apply when a key is absent. Reloading changes the limits for later
        // operations but leaves cached balances as they are.
        this.startingBalance = plugin.getConfig().getDouble("economy.starting-balance", 1000.0);
        this.maxBalance = plugin.getConfig().getDouble("economy.max-balance", 1_000_000_000_000.0);
        this.allowNegative = plugin.getConfig().getBoolean("economy.allow-negative", false);
    }

    /**
     * Load account from database and cache it.
     * Creates a new account with starting balance if not found.
     */
    public void loadAccount(Player player) {
        // uuid and name are read before the async load, so the callback never touches the Player
        // object.
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        loading.add(uuid);
        database.loadAccount(uuid).thenAccept(data -> {
            EconomyAccount account;
            if (data != null) {
                // data holds balance, totalEarned and totalSpent in that order, the same order
                // saveAllAccounts writes.
                account = new EconomyAccount(uuid, name, data[0], data[1], data[2]);
                accounts.put(uuid, account);
            } else {
                account = new EconomyAccount(uuid, name, startingBalance);
                accounts.put(uuid, account);
                // The new account stays clean because createAccount already stores the starting
                // balance.
                database.createAccount(uuid, name, startingBalance);
            }
            if (!loading.remove(uuid)) accounts.remove(uuid, account);
        }).exceptionally(e -> {
            plugin.getLogger().log(Level.WARNING, "Failed to load account for " + name, e);
            // After a load failure, a starting-balance account is cached but not created in the
            // database. It is only written after a change marks it dirty.
            EconomyAccount account = new EconomyAccount(uuid, name, startingBalance);
            accounts.put(uuid, account);
            if (!loading.remove(uuid)) accounts.remove(uuid, account);
            return null;
        });
    }

    /**
     * Remove account from cache and save if dirty.
     */
    public void unloadAccount(UUID uuid) {
        // The account is removed from the cache before saving, so it is no longer visible once
        // unload begins. loading is cleared first, so a load still running drops what it caches.
        loading.remove(uuid);
        EconomyAccount account = accounts.remove(uuid);
        if (account != null && account.isDirty()) {
            saveAccount(account);
        }
    }

    /**
     * Save account to database.
     */
    private void saveAccount(EconomyAccount account) {
        database.saveBalance(
                account.getUuid(),
                account.getName(),
                account.getBalance(),
                account.getTotalEarned(),
                account.getTotalSpent()
        );
        // The account is marked clean as soon as saveBalance returns.
        account.markClean();
    }

    /**
     * Save all dirty accounts to database.
     */
    public void saveAllAccounts() {
        // Values are copied into arrays, which gives the batch a per-account snapshot that later
        // changes to the account do not alter.
        Map<UUID, double[]> toSave = new HashMap<>();
        Map<UUID, String> names = new HashMap<>();

        for (EconomyAccount account : accounts.values()) {
            if (account.isDirty()) {
                toSave.put(account.getUuid(), new double[]{
                        account.getBalance(),
                        account.getTotalEarned(),
                        account.getTotalSpent()
                });
                names.put(account.getUuid(), account.getName());
                account.markClean();
            }
        }

        // Skips the database call entirely when no account changed.
        if (!toSave.isEmpty()) {
            database.saveAllBalances(toSave, names);
        }
    }

    /**
     * Get balance for a player. Returns 0 if account not loaded.
     */
    public double getBalance(UUID uuid) {
        EconomyAccount account = accounts.get(uuid);
        // An unloaded account reads as 0.0, the same as a real zero balance. Use isAccountLoaded
        // to tell the two apart.
        return account != null ? account.getBalance() : 0.0;
    }

    /**
     * Get account for a player.
     */
    public EconomyAccount getAccount(UUID uuid) {
        return accounts.get(uuid);
    }

    /**
     * Check if player has at least the specified amount.
     */
    public boolean hasBalance(UUID uuid, double amount) {
        EconomyAccount account = accounts.get(uuid);
        if (account != null && account.hasBalance(amount)) {
            return true;
        }
        return false;
    }

    /**
     * Add balance to a player.
     */
    public TransactionResult addBalance(UUID uuid, double amount) {
        if (!validateAmount(amount)) {
            return TransactionResult.fail("invalid-amount");
        }

        EconomyAccount account = accounts.get(uuid);
        if (account == null) {
            return TransactionResult.fail("player-not-found");
        }

        // The cap is checked before mutating anything. For example, with a max of 1000, a balance
        // of 900 and an amount of 150, the result of 1050 fails and the balance is untouched.
        double newBalance = account.getBalance() + amount;
        if (newBalance > maxBalance) {
            return TransactionResult.fail("max-balance-reached");
        }

        account.addBalance(amount);
        return TransactionResult.success(amount);
    }

    /**
     * Remove balance from a player.
     */
    public TransactionResult removeBalance(UUID uuid, double amount) {
        if (!validateAmount(amount)) {
            return TransactionResult.fail("invalid-amount");
        }

        EconomyAccount account = accounts.get(uuid);
        if (account == null) {
            return TransactionResult.fail("player-not-found");
        }

        if (!allowNegative && account.getBalance() < amount) {
            return TransactionResult.fail("not-enough-money");
        }

        if (!account.removeBalance(amount, allowNegative)) {
            return TransactionResult.fail("not-enough-money");
        }
        return TransactionResult.success(amount);
    }

    /**
     * Set balance for a player.
     */
    public TransactionResult setBalance(UUID uuid, double amount) {
        // This does not use validateAmount because that rejects zero, which is a valid balance to
        // set.
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return TransactionResult.fail("invalid-amount");
        }

        if (!allowNegative && amount < 0) {
            return TransactionResult.fail("invalid-amount");
        }

        if (amount > maxBalance) {
            return TransactionResult.fail("max-balance-reached");
        }

        EconomyAccount account = accounts.get(uuid);
        if (account == null) {
            return TransactionResult.fail("player-not-found");
        }

        account.setBalance(amount);
        return TransactionResult.success(amount);
    }

    /**
     * Reset balance to starting balance.
     */
    public TransactionResult resetBalance(UUID uuid) {
        EconomyAccount account = accounts.get(uuid);
        if (account == null) {
            return TransactionResult.fail("player-not-found");
        }

        // The starting balance is applied without the maxBalance check, and the totals are not
        // changed.
        account.setBalance(startingBalance);
        return TransactionResult.success(startingBalance);
    }

    /**
     * Transfer money between two players.
     * The amount is deducted from the sender and added to the receiver.
     *
     * @param from   The UUID of the player sending money
     * @param to     The UUID of the player receiving money
     * @param amount The amount to transfer (must be positive)
     * @return TransactionResult with success/failure status
     */
    public TransactionResult transfer(UUID from, UUID to, double amount) {
        if (!validateAmount(amount)) {
            return TransactionResult.fail("invalid-amount");
        }

        EconomyAccount fromAccount = accounts.get(from);
        EconomyAccount toAccount = accounts.get(to);

        if (fromAccount == null) {
            return TransactionResult.fail("player-not-found");
        }

        if (toAccount == null) {
            return TransactionResult.fail("target-not-found");
        }

        // Every check runs before any mutation, so a failed transfer leaves both accounts
        // unchanged.
        if (!allowNegative && fromAccount.getBalance() < amount) {
            return TransactionResult.fail("not-enough-money");
        }

        // The receiver's cap is checked before the debit, so a debit never has to be rolled back.
        double toNewBalance = toAccount.getBalance() + amount;
        if (toNewBalance > maxBalance) {
            return TransactionResult.fail("target-max-balance");
        }

        // Only credit the receiver if the sender was actually debited
        if (!fromAccount.removeBalance(amount, allowNegative)) {
            return TransactionResult.fail("not-enough-money");
        }
        toAccount.addBalance(amount);
        return TransactionResult.success(amount);
    }

    /**
     * Validate an amount for transactions.
     */
    private boolean validateAmount(double amount) {
        // Rejects NaN, both infinities, zero and negative values.
        return !Double.isNaN(amount) && !Double.isInfinite(amount) && amount > 0;
    }

    public double getStartingBalance() {
        return startingBalance;
    }

    public double getMaxBalance() {
        return maxBalance;
    }

    public Collection<EconomyAccount> getCachedAccounts() {
        // This is a read-only view backed by the live map, so it reflects later loads and unloads.
        return Collections.unmodifiableCollection(accounts.values());
    }

    public boolean isAccountLoaded(UUID uuid) {
        return accounts.containsKey(uuid);
    }
}
