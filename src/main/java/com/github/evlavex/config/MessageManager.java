/*
 * Resolves player-facing message keys to colorized Adventure Components, with the text coming from
 * a messages.yml in the plugin's data folder. Each lookup falls through three layers: the file on
 * disk, then the packaged messages.yml attached as YAML defaults by reload(), then the hard-coded
 * DEFAULTS map, and finally a visible "Missing" marker. The get variants prepend the configured
 * prefix and the getNoPrefix variants omit it. The variants that take extra arguments substitute
 * placeholder pairs into the raw text before ColorUtil turns & codes into formatting. The
 * constructor calls reload(), so lookups work immediately.
 */
package com.github.evlavex.config;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.util.ColorUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads {@code messages.yml} and resolves message keys with placeholders.
 *
 * <p>Placeholders are written as {@code %key%} and replaced via
 * {@link #get(String, String...)} using alternating key/value arguments:
 * {@code messages.get("balance", "%balance%", "$100.00")}.</p>
 *
 * <p>Missing keys fall back to the built-in defaults below so the plugin never
 * prints blank messages if the file is stale.</p>
 */
public class MessageManager {

    private final EvlaVexPlugin plugin;
    /**
     * Reassigned by every reload(); lookups always read the most recently loaded file.
     */
    private FileConfiguration messages;
    /**
     * Resolved once in the constructor, so every reload() rereads the same path.
     */
    private final File messagesFile;

    /** Built-in fallbacks for message keys. */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // General
        DEFAULTS.put("prefix", "&8[&aEconomy&8] ");
        // These entries only matter when both the file on disk and the packaged resource lack a
        // key. They use the same & colour codes and %name% placeholders as the YAML file.
        DEFAULTS.put("no-permission", "&cYou do not have permission to do that.");
        DEFAULTS.put("player-only", "&cThis command can only be used by players.");
        DEFAULTS.put("player-not-found", "&cPlayer not found.");
        DEFAULTS.put("invalid-amount", "&cPlease enter a valid amount.");
        DEFAULTS.put("reload-success", "&aAll configuration files reloaded.");
        // %usage% is filled from the caller's replacement pair, e.g. get("usage", "%usage%", "/pay
        // <player> <amount>").
        DEFAULTS.put("usage", "&cUsage: &7%usage%");
        DEFAULTS.put("sign-input-failed", "&cCould not open sign input.");

        // Economy money
        DEFAULTS.put("balance", "&7Your balance: &a%balance%");
        DEFAULTS.put("balance-other", "&7%player%'s balance: &a%balance%");
        DEFAULTS.put("not-enough-money", "&cYou do not have enough money.");
        DEFAULTS.put("max-balance-reached", "&cThis would exceed the maximum balance.");
        DEFAULTS.put("target-max-balance", "&cThe target player has reached the maximum balance.");
        DEFAULTS.put("target-not-found", "&cThe target player could not be found.");
        DEFAULTS.put("cannot-pay-self", "&cYou cannot pay yourself.");
        DEFAULTS.put("money-sent", "&aYou sent %amount% to &f%player%&a.");
        DEFAULTS.put("money-received", "&aYou received %amount% from &f%player%&a.");
        DEFAULTS.put("eco-give", "&aGave %amount% to &f%player%&a. New balance: &f%balance%");
        DEFAULTS.put("eco-take", "&aTook %amount% from &f%player%&a. New balance: &f%balance%");
        DEFAULTS.put("eco-set", "&aSet &f%player%&a's balance to %amount%.");
        DEFAULTS.put("eco-reset", "&aReset &f%player%&a's balance to %amount%.");

        // Sell
        DEFAULTS.put("sell-success", "&aYou sold &f%amount%x %item% &afor %price%&a.");
        DEFAULTS.put("sell-all-success", "&aYou sold &f%items% items &afor %price%&a.");
        DEFAULTS.put("sell-no-item", "&cYou must hold an item in your hand.");
        DEFAULTS.put("sell-not-sellable", "&cThis item cannot be sold.");
        DEFAULTS.put("sell-nothing-to-sell", "&cYou have no sellable items in your inventory.");
        DEFAULTS.put("sell-gui-title", "&8Sell Items");
        DEFAULTS.put("sell-gui-confirm", "&aYou sold items for %price%&a.");
        DEFAULTS.put("sell-gui-empty", "&cNo sellable items were placed.");

        // Worth
        DEFAULTS.put("worth-item", "&7%item% is worth &a%price% &7each.");
        // Only string substitution happens here, so the caller must compute and format both
        // %price% and %total% before passing them in.
        DEFAULTS.put("worth-hand", "&7The item in your hand is worth &a%price% &7each (&a%total% &7total).");
        DEFAULTS.put("worth-not-set", "&cThis item has no sell value.");
        DEFAULTS.put("worth-invalid-material", "&cInvalid material: &f%material%");
        DEFAULTS.put("worth-set", "&aSet the value of &f%material% &ato %price%.");
        DEFAULTS.put("worth-removed", "&aRemoved the value of &f%material%&a.");
        DEFAULTS.put("worth-not-found", "&c%material% does not have a value set.");
        // %page% and %pages% are separate pairs; passing only one leaves the other as literal
        // text.
        DEFAULTS.put("worth-list-header", "&a&lSellable Items &7(Page %page%/%pages%)");
        DEFAULTS.put("worth-list-entry", " &8- &f%material% &8» &a%price%");
        DEFAULTS.put("worth-list-empty", "&7No items have sell values set.");
        DEFAULTS.put("worth-filled", "&aSet the value of all %count% items to %price%&a.");
        DEFAULTS.put("worth-preset-loaded", "&aRestored the packaged item values (%count% items).");
        DEFAULTS.put("worth-preset-failed", "&cCould not load the packaged worth.yml.");

        // Shop
        DEFAULTS.put("shop-disabled", "&cThe shop is currently disabled.");
        DEFAULTS.put("shop-bought", "&aYou bought &f%amount%x %item% &afor %price%&a.");
        DEFAULTS.put("shop-sold", "&aYou sold &f%amount%x %item% &afor %price%&a.");
        DEFAULTS.put("shop-not-enough-items", "&cYou do not have enough of this item.");
        DEFAULTS.put("shop-inventory-full", "&cYour inventory is full.");
        DEFAULTS.put("shop-cannot-buy", "&cThis item cannot be purchased.");
        DEFAULTS.put("shop-cannot-sell", "&cThis item cannot be sold here.");
        DEFAULTS.put("shop-category-not-found", "&cCategory not found: &f%category%");

        // Auction
        DEFAULTS.put("ah-disabled", "&cThe auction house is currently disabled.");
        DEFAULTS.put("ah-listed", "&aYou listed your item for %price%&a.");
        DEFAULTS.put("ah-listing-fee", "&7Listing fee: %fee%");
        DEFAULTS.put("ah-bought", "&aYou bought &f%item% &afor %price%&a.");
        DEFAULTS.put("ah-sold-notification", "&aYour &f%item% &asold for %price%&a! (Tax: %tax%)");
        DEFAULTS.put("ah-expired", "&cYour auction has expired. Claim it in &f/ah collect&c.");
        DEFAULTS.put("ah-cancelled", "&aListing #%id% has been cancelled.");
        DEFAULTS.put("ah-not-found", "&cListing #%id% was not found.");
        DEFAULTS.put("ah-own-listing", "&cYou cannot buy your own listing.");
        DEFAULTS.put("ah-already-sold", "&cThis listing has already been sold.");
        DEFAULTS.put("ah-max-listings", "&cYou have reached the maximum number of listings (%max%).");
        DEFAULTS.put("ah-min-price", "&cThe minimum price is %price%.");
        DEFAULTS.put("ah-max-price", "&cThe maximum price is %price%.");
        DEFAULTS.put("ah-collect-empty", "&7You have nothing to collect.");
        DEFAULTS.put("ah-collected-item", "&aYou collected &f%item%&a.");
        DEFAULTS.put("ah-collected-money", "&aYou collected %amount%&a.");
        DEFAULTS.put("ah-search-no-results", "&7No results found for: &f%query%");
        DEFAULTS.put("ah-admin-removed", "&aListing #%id% has been removed.");
        DEFAULTS.put("ah-admin-cleared", "&aCleared %count% active listings.");
        DEFAULTS.put("ah-no-permission-cancel", "&cYou can only cancel your own listings.");

        // Orders
        DEFAULTS.put("order-created", "&aOrder created! ID: #%id%.");
        DEFAULTS.put("order-max", "&cYou can only have %max% active orders.");
        DEFAULTS.put("order-fulfilled", "&aOrder fulfilled.");
        DEFAULTS.put("order-own", "&cYou cannot fulfill your own order.");
        DEFAULTS.put("order-no-items", "&cYou do not have matching items to fulfill this order.");
        DEFAULTS.put("order-not-found", "&cThat order could not be found.");
        DEFAULTS.put("order-cancelled", "&aOrder #%id% cancelled.");
        // Same wording as ah-search-no-results, but a separate key, so either can be reworded in
        // messages.yml on its own.
        DEFAULTS.put("order-search-no-results", "&7No results found for: &f%query%");
        DEFAULTS.put("order-match-changed", "&aOrder match set to %mode%.");

        // GUI titles
        DEFAULTS.put("gui-title-ah", "&8Auction House");
        DEFAULTS.put("gui-title-ah-selling", "&8My Listings");
        DEFAULTS.put("gui-title-ah-expired", "&8Expired Listings");
        DEFAULTS.put("gui-title-ah-collect", "&8Collect Items");
        DEFAULTS.put("gui-title-ah-search", "&8Search: %query%");
        DEFAULTS.put("gui-title-ah-confirm", "&8Confirm Purchase");
        DEFAULTS.put("gui-title-shop", "&8Server Shop");
        DEFAULTS.put("gui-title-sell", "&8Sell Items");
        DEFAULTS.put("gui-title-order", "&8Orders");
        DEFAULTS.put("gui-title-order-search", "&8Order Search: %query%");
        DEFAULTS.put("gui-title-order-my", "&8My Orders");
    }

    public MessageManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }

    /** Reload {@code messages.yml} from disk. Creates the file from defaults if absent. */
    public void reload() {
        // The exists check skips the copy when a file is already present. The false flag also
        // keeps saveResource from replacing an existing file.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // loadConfiguration logs parse errors instead of throwing and returns a configuration
        // without the unreadable content. A broken file therefore falls back to the layers below
        // rather than failing the reload.
        this.messages = YamlConfiguration.loadConfiguration(messagesFile);
        // Merge packaged defaults so newly added keys appear without manual edits.
        InputStream defaults = plugin.getResource("messages.yml");
        // getResource returns null when the jar has no such entry; in that case only the DEFAULTS
        // map backs missing keys.
        if (defaults != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaults));
            // setDefaults makes getString fall back to the packaged value for any key absent from
            // the file on disk, without writing that key to disk.
            messages.setDefaults(defaultConfig);
        }
    }

    /** Raw (uncolorized) message string for a key, with defaults applied. */
    public String getRaw(String key) {
        // getString consults the packaged defaults attached in reload(), so null here means the
        // key is absent from both YAML sources.
        String value = messages.getString(key);
        if (value != null) {
            return value;
        }
        // This is the last resort: first the built-in map, then red text naming the key. For
        // example, getRaw("foo") with no entry anywhere returns "&cMissing: foo", so a mistyped
        // key shows up in chat instead of as a blank line.
        return DEFAULTS.getOrDefault(key, "&cMissing: " + key);
    }

    /** Raw (uncolorized) prefix string. */
    public String getPrefix() {
        return getRaw("prefix");
    }

    /** Colorized Component for a key with the prefix prepended. */
    public Component get(String key) {
        // Prefix and message are joined and colorized as one string. The default prefix ends in a
        // space, so messages need no separator of their own.
        return ColorUtil.colorize(getPrefix() + getRaw(key));
    }

    /**
     * Build a colorized Component with the prefix prepended and any
     * {@code %placeholders%} replaced by the alternating key/value arguments.
     */
    public Component get(String key, String... replacements) {
        // Placeholders are replaced after the prefix is joined, so %name% text inside the prefix
        // is substituted too.
        String raw = getPrefix() + getRaw(key);
        // Pairs are applied in order to the string as it is progressively edited. The i + 1 <
        // length test drops a trailing unpaired argument, e.g. ("%a%", "1", "%b%") replaces only
        // %a%. Each replace swaps every occurrence, and a later key can match text inserted by an
        // earlier pair's value.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            raw = raw.replace(replacements[i], replacements[i + 1]);
        }
        // Because colorizing comes last, substituted values are part of the text ColorUtil parses.
        return ColorUtil.colorize(raw);
    }

    /** Colorized Component for a key without the plugin prefix. */
    public Component getNoPrefix(String key) {
        // Unlike get(key), the raw message is colorized with no prefix in front.
        return ColorUtil.colorize(getRaw(key));
    }

    /** Colorized Component for a key without the plugin prefix, with placeholders replaced. */
    public Component getNoPrefix(String key, String... replacements) {
        // The pairing rules match the prefixed variant. Only the prefix step is absent, so
        // placeholders here can match only text in the message itself.
        String raw = getRaw(key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            raw = raw.replace(replacements[i], replacements[i + 1]);
        }
        return ColorUtil.colorize(raw);
    }
}
