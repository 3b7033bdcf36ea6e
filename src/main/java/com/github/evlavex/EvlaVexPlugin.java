/*
 * Bukkit plugin entry point that builds each subsystem in a fixed order on enable and tears it
 * down on disable. Config, messages and the money formatter come first. The database is
 * initialized next, before being handed to the economy, auction and order managers. Listeners,
 * commands and the optional Vault and PlaceholderAPI hooks come after that, and each receives the
 * plugin itself. Every manager lives in a field here and is reached by the rest of the plugin
 * through the getters, while reloadAllConfigs pushes re-read settings into the managers that cache
 * them.
 */
package com.github.evlavex;

import com.github.evlavex.auction.AuctionManager;
import com.github.evlavex.command.AuctionCommand;
import com.github.evlavex.command.EcoCommand;
import com.github.evlavex.command.MoneyCommand;
import com.github.evlavex.command.OrderCommand;
import com.github.evlavex.command.PayCommand;
import com.github.evlavex.command.SellCommand;
import com.github.evlavex.command.ShopCommand;
import com.github.evlavex.command.WorthCommand;
import com.github.evlavex.config.ConfigManager;
import com.github.evlavex.config.MessageManager;
import com.github.evlavex.economy.EconomyManager;
import com.github.evlavex.hook.PlaceholderAPIHook;
import com.github.evlavex.hook.VaultHook;
import com.github.evlavex.listener.ChatInputListener;
import com.github.evlavex.listener.GUIListener;
import com.github.evlavex.listener.PlayerListener;
import com.github.evlavex.order.OrderManager;
import com.github.evlavex.shop.ShopManager;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.ChatInputManager;
import com.github.evlavex.util.MoneyFormatter;
import com.github.evlavex.worth.WorthManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class EvlaVexPlugin extends JavaPlugin {

    /**
     * Each field stays null until onEnable reaches its step, so if enabling stops partway the
     * later fields are still null; this is why onDisable checks before use.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private MoneyFormatter moneyFormatter;
    private DatabaseManager database;
    private EconomyManager economyManager;
    private WorthManager worthManager;
    private ShopManager shopManager;
    private AuctionManager auctionManager;
    private OrderManager orderManager;
    /**
     * Remains null when the Vault plugin is not installed.
     */
    private VaultHook vaultHook;
    private ChatInputManager chatInputManager;

    @Override
    public void onEnable() {
        // 1. Config
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        moneyFormatter = new MoneyFormatter();
        // Runs after both managers exist and is repeated in reloadAllConfigs so amounts pick up
        // changed format settings.
        configManager.configureFormatter(moneyFormatter);

        // 2. Database
        database = new DatabaseManager(this);
        // Initialized before any manager receives it, since the economy, auction and order
        // managers are constructed with this instance.
        database.initialize();

        // 3. Managers (order matters)
        economyManager = new EconomyManager(this, database);
        worthManager = new WorthManager(this);
        shopManager = new ShopManager(this);
        auctionManager = new AuctionManager(this, database, economyManager);
        // The auction manager is always constructed so its getter is non-null; only the expiration
        // task depends on the config flag.
        if (configManager.isAuctionEnabled()) {
            auctionManager.startExpirationTask();
        }
        orderManager = new OrderManager(this, database);

        // 4. Listeners
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        // Created before ChatInputListener is built, so the getter already returns it by then.
        chatInputManager = new ChatInputManager(this);
        getServer().getPluginManager().registerEvents(new ChatInputListener(this), this);

        // 5. Commands
        registerCommand("money", new MoneyCommand(this));
        registerCommand("pay", new PayCommand(this));
        registerCommand("eco", new EcoCommand(this));
        registerCommand("sell", new SellCommand(this));
        registerCommand("worth", new WorthCommand(this));
        registerCommand("shop", new ShopCommand(this));
        registerCommand("ah", new AuctionCommand(this));
        registerCommand("order", new OrderCommand(this));

        // 6. Vault
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            vaultHook = new VaultHook(this);
            vaultHook.register();
        }

        // 7. PlaceholderAPI
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderAPIHook(this).register();
            getLogger().info("PlaceholderAPI expansion registered.");
        }

        // 8. Load online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            economyManager.loadAccount(player);
        }

        // 9. Auto-save task
        int interval = configManager.getAutosaveIntervalMinutes();
        if (interval > 0) {
            // Converts minutes to server ticks at 20 per second, e.g. 5 minutes gives 5 * 60 * 20
            // = 6000; the long cast happens before multiplying so large intervals cannot overflow
            // an int. The same value is the initial delay, so the first save happens one full
            // interval after enabling. An interval of zero or less disables autosave.
            long ticks = (long) interval * 60L * 20L;
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                economyManager.saveAllAccounts();
            }, ticks, ticks);
        }

        getLogger().info("Simple Econommy v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Economy, Shop, Sell, Worth, and Auction House systems loaded.");
    }

    @Override
    public void onDisable() {
        // Accounts are saved before the database is shut down so the final write still has a
        // connection.
        if (economyManager != null) economyManager.saveAllAccounts();
        if (vaultHook != null) vaultHook.unregister();
        if (database != null) database.shutdown();
        getLogger().info("Simple Econommy disabled.");
    }

    /**
     * Config and messages are re-read first because the formatter and managers below pull their
     * settings from them; the database and auction expiration task are not restarted.
     */
    public void reloadAllConfigs() {
        configManager.reload();
        messageManager.reload();
        configManager.configureFormatter(moneyFormatter);
        economyManager.reloadSettings();
        worthManager.reload();
        shopManager.reload();
    }

    /**
     * The executor is cast to CommandExecutor unconditionally and is also set as tab completer
     * only when it implements TabCompleter. A command missing from plugin.yml is skipped with a
     * warning instead of failing startup.
     */
    private void registerCommand(String name, Object executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor((CommandExecutor) executor);
            if (executor instanceof TabCompleter tc) {
                cmd.setTabCompleter(tc);
            }
        } else {
            getLogger().warning("Command '" + name + "' not found in plugin.yml!");
        }
    }

    /**
     * These return null if called before onEnable has assigned the field.
     */
    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public MoneyFormatter getMoneyFormatter() { return moneyFormatter; }
    public DatabaseManager getDatabase() { return database; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public WorthManager getWorthManager() { return worthManager; }
    public ShopManager getShopManager() { return shopManager; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public ChatInputManager getChatInputManager() { return chatInputManager; }
    public OrderManager getOrderManager() { return orderManager; }
}
