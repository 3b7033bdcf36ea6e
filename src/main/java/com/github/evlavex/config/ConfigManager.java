/*
 * Reads the plugin's main YAML configuration and exposes each setting as a typed getter with a
 * built-in fallback value. The constructor loads the file once through reload(). Every getter then
 * queries the cached FileConfiguration on each call, so a later reload() takes effect without
 * rebuilding this object. configureFormatter passes plain currency-display values to a
 * MoneyFormatter rather than the configuration itself, so the formatter only reflects a reload
 * after it is configured again.
 */
package com.github.evlavex.config;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.util.MoneyFormatter;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed accessors over {@code config.yml}.
 */
public class ConfigManager {

    private final EvlaVexPlugin plugin;
    /**
     * Replaced as a whole on each reload(); it is set before the constructor returns, so getters
     * never see it unassigned.
     */
    private FileConfiguration config;

    public ConfigManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Order matters: saveDefaultConfig writes the packaged config.yml only when no file exists
     * yet, reloadConfig then reads the file from disk, and getConfig returns that freshly loaded
     * object for caching. Calling getConfig before reloadConfig would cache the previous
     * configuration.
     */
    public void reload() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    // ---------------- Economy ----------------

    public double getStartingBalance() {
        // Each getter's second argument is returned when the key is missing, and for numbers and
        // booleans also when the stored value is not of that type. A partial or hand-edited file
        // therefore still yields usable settings.
        return config.getDouble("economy.starting-balance", 1000.0);
    }

    public double getMaxBalance() {
        // The default cap is one trillion, the same magnitude as the largest compact suffix.
        return config.getDouble("economy.max-balance", 1_000_000_000_000D);
    }

    public boolean isAllowNegative() {
        return config.getBoolean("economy.allow-negative", false);
    }

    public String getCurrencySymbol() {
        return config.getString("economy.currency-symbol", "$");
    }

    public String getCurrencyPosition() {
        return config.getString("economy.currency-symbol-position", "before");
    }

    public boolean isCompactFormatEnabled() {
        return config.getBoolean("economy.compact-format.enabled", true);
    }

    public int getCompactDecimals() {
        // Read as an int, so a fractional value in the file is truncated; configureFormatter
        // passes it straight to the formatter.
        return config.getInt("economy.compact-format.decimals", 2);
    }

    public boolean isTrimTrailingZeroes() {
        return config.getBoolean("economy.compact-format.trim-trailing-zeroes", true);
    }

    public String getSuffixThousand() {
        return config.getString("economy.compact-format.suffixes.thousand", "K");
    }

    public String getSuffixMillion() {
        return config.getString("economy.compact-format.suffixes.million", "M");
    }

    public String getSuffixBillion() {
        return config.getString("economy.compact-format.suffixes.billion", "B");
    }

    public String getSuffixTrillion() {
        return config.getString("economy.compact-format.suffixes.trillion", "T");
    }

    // ---------------- Shop ----------------

    public boolean isShopEnabled() {
        return config.getBoolean("shop.enabled", true);
    }

    public double getConfirmPurchasesOver() {
        return config.getDouble("shop.confirm-purchases-over", 10_000D);
    }

    public boolean isShopBuyAllowed() {
        return config.getBoolean("shop.allow-buy", true);
    }

    public boolean isShopSellAllowed() {
        return config.getBoolean("shop.allow-sell", true);
    }

    public String getShopTitle() {
        return config.getString("shop.main-title", "&8Server Shop");
    }

    public int getShopMainSize() {
        // The default 54 is six rows of nine slots.
        return config.getInt("shop.main-size", 54);
    }

    // ---------------- Auction ----------------

    public boolean isAuctionEnabled() {
        return config.getBoolean("auction-house.enabled", true);
    }

    public int getListingDurationHours() {
        // Whole hours; the default of 48 is two days.
        return config.getInt("auction-house.listing-duration-hours", 48);
    }

    public int getMaxListingsPerPlayer() {
        return config.getInt("auction-house.max-listings-per-player", 5);
    }

    public double getMinPrice() {
        return config.getDouble("auction-house.min-price", 1.0);
    }

    public double getMaxPrice() {
        return config.getDouble("auction-house.max-price", 100_000_000D);
    }

    public double getListingFeePercent() {
        // Percentages are returned as plain numbers, so the sell-tax default of 5.0 means five
        // percent, not 0.05. Converting to a fraction is up to whoever reads the value.
        return config.getDouble("auction-house.listing-fee-percent", 0.0);
    }

    public double getSellTaxPercent() {
        return config.getDouble("auction-house.sell-tax-percent", 5.0);
    }

    public boolean isAllowOwnPurchase() {
        return config.getBoolean("auction-house.allow-own-purchase", false);
    }

    // ---------------- Orders ----------------

    public int getMaxOrdersPerPlayer() {
        return config.getInt("orders.max-orders-per-player", 5);
    }

    // ---------------- Sounds ----------------

    public boolean isSoundsEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }

    public String getClickSound() {
        // The sound is returned as a name string and is not validated against any sound list here.
        return config.getString("sounds.click-sound", "UI_BUTTON_CLICK");
    }

    public float getClickVolume() {
        // YAML numbers are read as double and narrowed to float; values such as 0.5 and 1.5
        // convert exactly.
        return (float) config.getDouble("sounds.click-volume", 0.5D);
    }

    public float getClickPitch() {
        return (float) config.getDouble("sounds.click-pitch", 1.0D);
    }

    public String getSuccessSound() {
        return config.getString("sounds.success-sound", "ENTITY_PLAYER_LEVELUP");
    }

    public float getSuccessVolume() {
        return (float) config.getDouble("sounds.success-volume", 1.0D);
    }

    public float getSuccessPitch() {
        return (float) config.getDouble("sounds.success-pitch", 1.5D);
    }

    public String getErrorSound() {
        return config.getString("sounds.error-sound", "ENTITY_VILLAGER_NO");
    }

    public float getErrorVolume() {
        return (float) config.getDouble("sounds.error-volume", 1.0D);
    }

    public float getErrorPitch() {
        return (float) config.getDouble("sounds.error-pitch", 1.0D);
    }

    // ---------------- Logging ----------------

    public boolean isLoggingEnabled() {
        return config.getBoolean("logging.enabled", true);
    }

    public String getLogFile() {
        return config.getString("logging.file", "transactions.log");
    }

    public int getAutosaveIntervalMinutes() {
        // A top-level key outside any section, like debug below; the value is in minutes.
        return config.getInt("autosave-interval-minutes", 5);
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    /** Push the current formatting settings into a {@link MoneyFormatter}. */
    public void configureFormatter(MoneyFormatter formatter) {
        // Each setter receives the value read at this moment, so changes from a later reload()
        // reach the formatter only when this method runs again.
        formatter.setCurrencySymbol(getCurrencySymbol());
        formatter.setSymbolPosition(getCurrencyPosition());
        formatter.setCompactEnabled(isCompactFormatEnabled());
        formatter.setCompactDecimals(getCompactDecimals());
        formatter.setTrimTrailingZeroes(isTrimTrailingZeroes());
        formatter.setSuffixThousand(getSuffixThousand());
        formatter.setSuffixMillion(getSuffixMillion());
        formatter.setSuffixBillion(getSuffixBillion());
        formatter.setSuffixTrillion(getSuffixTrillion());
    }
}
