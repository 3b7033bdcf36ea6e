/*
 * Runs the /ah auction-house command for players. It checks in order: that the sender is a player,
 * that the auction house is enabled in config, and that the player has the base permission. It
 * then sends the first argument to a sub-handler, and no argument or an unknown one opens the main
 * browse menu. Handlers that need auction data call the auction manager, which returns futures.
 * Each callback schedules a task back on the server thread before messaging the player or opening
 * an AuctionGUI, because Bukkit inventory and GUI calls belong there.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionListing;
import com.github.evlavex.auction.AuctionSort;
import com.github.evlavex.gui.AuctionGUI;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionCommand implements CommandExecutor, TabCompleter {

    private final EvlaVexPlugin plugin;

    public AuctionCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern match binds player, which every handler below takes as its parameter, so a
        // console or other non-player sender only gets the player-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }

        // The enable switch is checked before any permission, so while the auction house is off
        // every subcommand answers ah-disabled, reload under /ah included.
        if (!plugin.getConfigManager().isAuctionEnabled()) {
            player.sendMessage(plugin.getMessageManager().get("ah-disabled"));
            return true;
        }

        if (!player.hasPermission("simpleeconommy.ah")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }

        // Subcommand names match case-insensitively, and anything unrecognised, such as "/ah foo",
        // opens the main menu instead of a usage message.
        switch (args[0].toLowerCase()) {
            case "sell"     -> handleSell(player, args);
            case "selling"  -> handleSelling(player);
            case "expired"  -> handleExpired(player);
            case "collect"  -> handleCollect(player);
            case "cancel"   -> handleCancel(player, args);
            case "search"   -> handleSearch(player, args);
            case "admin"    -> handleAdmin(player, args);
            case "reload"   -> handleReload(player);
            default         -> openMainMenu(player);
        }
        // Returning true in every branch keeps Bukkit from printing the command's plugin.yml usage
        // text.
        return true;
    }

    /**
     * Active listings are fetched asynchronously, and the first page (index 0) of the main menu
     * opens on the server thread once they arrive.
     */
    private void openMainMenu(Player player) {
        plugin.getAuctionManager().getActiveListings().thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () ->
                        new AuctionGUI(plugin).openMainMenu(player, listings, 0)));
    }

    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("simpleeconommy.ah.sell")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/ah sell <price> [amount]"));
            return;
        }

        // Any parsed value at or below zero is rejected with invalid-amount before the configured
        // bounds are consulted.
        double price = NumberUtil.parsePositiveDouble(args[1]);
        if (price <= 0) {
            player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
            return;
        }

        // Both bounds are inclusive: with minPrice 10 and maxPrice 1000, prices of 10 and 1000
        // pass, while 9.99 and 1000.01 get the matching error showing the formatted limit.
        double minPrice = plugin.getConfigManager().getMinPrice();
        double maxPrice = plugin.getConfigManager().getMaxPrice();
        if (price < minPrice) {
            player.sendMessage(plugin.getMessageManager()
                    .get("ah-min-price", "%price%", plugin.getMoneyFormatter().format(minPrice)));
            return;
        }
        if (price > maxPrice) {
            player.sendMessage(plugin.getMessageManager()
                    .get("ah-max-price", "%price%", plugin.getMoneyFormatter().format(maxPrice)));
            return;
        }

        // An empty main hand comes back as an air stack, so the type is tested rather than the
        // stack being null.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().get("sell-no-item"));
            return;
        }

        // The default quantity is the whole held stack, and an optional third argument caps it.
        // Holding 64, "10" lists 10 and "100" is clamped to 64. A value that parses to zero or
        // below leaves the full 64.
        int amount = hand.getAmount();
        if (args.length >= 3) {
            int parsed = NumberUtil.parsePositiveInt(args[2]);
            if (parsed > 0) amount = Math.min(parsed, hand.getAmount());
        }

        // amount is reassigned above, so the lambda below cannot capture it; this effectively
        // final copy is what reaches createListing.
        int sellAmount = amount;
        // The createListing result codes are read here as follows: -2 means the per-player listing
        // limit was hit, -3 means not enough money, and any positive value is success. Everything
        // else, such as 0 or -1, is reported as sell-no-item.
        plugin.getAuctionManager().createListing(player, price, sellAmount).thenAccept(result ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (result == -2) {
                        player.sendMessage(plugin.getMessageManager().get("ah-max-listings",
                                "%max%", String.valueOf(plugin.getConfigManager().getMaxListingsPerPlayer())));
                    } else if (result == -3) {
                        player.sendMessage(plugin.getMessageManager().get("not-enough-money"));
                    } else if (result > 0) {
                        // The fee in the message is derived here as the configured percent of the
                        // price, so a price of 1000 at 5 percent shows 50. It is only shown when
                        // it is above zero and the player lacks the bypasstax permission.
                        double fee = price * (plugin.getConfigManager().getListingFeePercent() / 100.0);
                        player.sendMessage(plugin.getMessageManager()
                                .get("ah-listed", "%price%", plugin.getMoneyFormatter().format(price)));
                        if (fee > 0 && !player.hasPermission("simpleeconommy.ah.bypasstax")) {
                            player.sendMessage(plugin.getMessageManager()
                                    .get("ah-listing-fee", "%fee%", plugin.getMoneyFormatter().format(fee)));
                        }
                    } else {
                        player.sendMessage(plugin.getMessageManager().get("sell-no-item"));
                    }
                }));
    }

    /**
     * Only the base ah permission guards this view, and it opens the player's own active listings
     * at page 0.
     */
    private void handleSelling(Player player) {
        plugin.getAuctionManager().getPlayerListings(player.getUniqueId()).thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () ->
                        new AuctionGUI(plugin).openSellingMenu(player, listings, 0)));
    }

    /**
     * Needs its own permission on top of the base one, and lists only this player's expired
     * listings, looked up by UUID.
     */
    private void handleExpired(Player player) {
        if (!player.hasPermission("simpleeconommy.ah.expired")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        plugin.getAuctionManager().getExpiredListings(player.getUniqueId()).thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () ->
                        new AuctionGUI(plugin).openExpiredMenu(player, listings, 0)));
    }

    private void handleCollect(Player player) {
        if (!player.hasPermission("simpleeconommy.ah.collect")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        // Two lookups are chained so that both results are at hand together: expired listings
        // first, then collect entries. Because the future carries one value, they travel in a
        // two-element Object array, and the unchecked casts below rely on index 0 being the
        // expired list and index 1 the entries. Reordering one side means reordering the other.
        plugin.getAuctionManager().getExpiredListings(player.getUniqueId())
                .thenCompose(expired -> plugin.getAuctionManager()
                        .getCollectEntries(player.getUniqueId())
                        .thenApply(entries -> new Object[]{expired, entries}))
                .thenAccept(data -> {
                    @SuppressWarnings("unchecked")
                    List<AuctionListing> expired = (List<AuctionListing>) data[0];
                    @SuppressWarnings("unchecked")
                    List<DatabaseManager.CollectEntry> entries = (List<DatabaseManager.CollectEntry>) data[1];
                    Bukkit.getScheduler().runTask(plugin, () ->
                            new AuctionGUI(plugin).openCollectMenu(player, expired, entries, 0));
                });
    }

    /**
     * Cancelling needs its own permission and a positive numeric id.
     */
    private void handleCancel(Player player, String[] args) {
        if (!player.hasPermission("simpleeconommy.ah.cancel")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/ah cancel <id>"));
            return;
        }
        int id = NumberUtil.parsePositiveInt(args[1]);
        if (id <= 0) {
            player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
            return;
        }
        // The player is passed along with the id. A false result, whatever the manager's reason,
        // is reported as ah-not-found with the same id.
        plugin.getAuctionManager().cancelListing(player, id).thenAccept(success ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (success) {
                        player.sendMessage(plugin.getMessageManager()
                                .get("ah-cancelled", "%id%", String.valueOf(id)));
                    } else {
                        player.sendMessage(plugin.getMessageManager()
                                .get("ah-not-found", "%id%", String.valueOf(id)));
                    }
                }));
    }

    private void handleSearch(Player player, String[] args) {
        if (!player.hasPermission("simpleeconommy.ah.search")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/ah search <name>"));
            return;
        }
        // Every word after "search" joins into one query, so "/ah search diamond sword" searches
        // for "diamond sword".
        String query = String.join(" ",
                Arrays.copyOfRange(args, 1, args.length));
        // Results are requested sorted by NEWEST, the same sort handed to the menu below.
        plugin.getAuctionManager().searchListings(query, AuctionSort.NEWEST).thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // An empty result sends a message naming the query instead of opening an empty
                    // menu. Otherwise the longer openMainMenu overload gets page 0, the sort, the
                    // query and true as its last argument.
                    if (listings.isEmpty()) {
                        player.sendMessage(plugin.getMessageManager()
                                .get("ah-search-no-results", "%query%", query));
                    } else {
                        new AuctionGUI(plugin)
                                .openMainMenu(player, listings, 0,
                                        AuctionSort.NEWEST, query, true);
                    }
                }));
    }

    /**
     * One admin permission check covers both actions, and the second argument picks between remove
     * and clear case-insensitively.
     */
    private void handleAdmin(Player player, String[] args) {
        if (!player.hasPermission("simpleeconommy.ah.admin")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/ah admin <remove|clear> [id]"));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "remove" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getMessageManager()
                            .get("usage", "%usage%", "/ah admin remove <id>"));
                    return;
                }
                // remove takes the listing id from the third argument and, unlike cancel, passes
                // no player to the manager.
                int id = NumberUtil.parsePositiveInt(args[2]);
                if (id <= 0) {
                    player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
                    return;
                }
                plugin.getAuctionManager().adminRemoveListing(id).thenAccept(success ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (success) {
                                player.sendMessage(plugin.getMessageManager()
                                        .get("ah-admin-removed", "%id%", String.valueOf(id)));
                            } else {
                                player.sendMessage(plugin.getMessageManager()
                                        .get("ah-not-found", "%id%", String.valueOf(id)));
                            }
                        }));
            }
            // clear needs no id, and the reply reports the count that adminClearAll completes
            // with.
            case "clear" -> plugin.getAuctionManager().adminClearAll().thenAccept(count ->
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage(plugin.getMessageManager()
                                    .get("ah-admin-cleared", "%count%", String.valueOf(count)))));
        }
    }

    /**
     * Unlike the data handlers, this does no asynchronous work: all configs reload on the calling
     * thread before the success reply is sent.
     */
    private void handleReload(Player player) {
        if (!player.hasPermission("simpleeconommy.ah.reload")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        plugin.reloadAllConfigs();
        player.sendMessage(plugin.getMessageManager().get("reload-success"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String label, String[] args) {
        // The first position always offers the six player subcommands, while admin and reload are
        // added only for senders with those permissions. The typed text is lowercased before the
        // prefix test, so "SE" suggests sell, selling and search.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(
                    List.of("sell", "selling", "expired", "collect", "cancel", "search"));
            if (sender.hasPermission("simpleeconommy.ah.admin"))  subs.add("admin");
            if (sender.hasPermission("simpleeconommy.ah.reload")) subs.add("reload");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            // Second and third positions offer bracketed placeholders rather than real values,
            // except that admin gets remove and clear filtered by prefix.
            if (args[0].equalsIgnoreCase("sell"))   return List.of("<price>");
            if (args[0].equalsIgnoreCase("cancel")) return List.of("<id>");
            if (args[0].equalsIgnoreCase("search")) return List.of("<name>");
            if (args[0].equalsIgnoreCase("admin"))
                return List.of("remove", "clear").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("sell"))  return List.of("<amount>");
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("remove"))
                return List.of("<id>");
        }
        // An empty list, rather than null, stops Bukkit from falling back to suggesting online
        // player names.
        return List.of();
    }
}
