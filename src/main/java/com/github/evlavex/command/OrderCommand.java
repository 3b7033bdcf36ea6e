/*
 * Runs /order for players with the base order permission. With no arguments it loads active orders
 * sorted NEWEST and opens the order browser, "my" opens the player's own orders, and "create"
 * posts an order for the held item. Order-manager futures complete off the server thread, so each
 * callback schedules a task back before touching the GUI or sending messages.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.gui.OrderGUI;
import com.github.evlavex.order.OrderSort;
import com.github.evlavex.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class OrderCommand implements CommandExecutor, TabCompleter {

    private final EvlaVexPlugin plugin;

    public OrderCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }
        if (!player.hasPermission("simpleeconommy.order")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // The browser opens at page 0 with a null query and false as the last argument, where the
        // auction search passes its query and true.
        if (args.length == 0) {
            // Open orders GUI
            plugin.getOrderManager().getActiveOrders(OrderSort.NEWEST).thenAccept(list ->
                Bukkit.getScheduler().runTask(plugin, () ->
                    new OrderGUI(plugin).openMainMenu(player, list, 0,
                        OrderSort.NEWEST, null, false)));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player, args);
            case "my" -> {
                plugin.getOrderManager().getPlayerOrders(player.getUniqueId()).thenAccept(list ->
                    Bukkit.getScheduler().runTask(plugin, () ->
                        new OrderGUI(plugin).openMyOrders(player, list, 0)));
            }
            // Unknown subcommands get a usage message here, while /ah falls back to its menu.
            default -> sender.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/order <create|my>"));
        }
        return true;
    }

    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("simpleeconommy.order.create")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/order create <price> <amount>"));
            return;
        }

        // Price and quantity must both parse to positive values. The quantity is not capped by the
        // held stack as /ah sell's is, so "/order create 5 200" while holding one item still
        // requests 200.
        double price = NumberUtil.parsePositiveDouble(args[1]);
        int amount = NumberUtil.parsePositiveInt(args[2]);
        if (price <= 0 || amount <= 0) {
            player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
            return;
        }

        // The held stack is passed as the item to order, and an empty hand reuses the sell-no-item
        // message.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().get("sell-no-item"));
            return;
        }

        // The player's match mode is fetched from the order manager by UUID at creation time and
        // handed to createOrder.
        plugin.getOrderManager().createOrder(player, hand, amount, price, plugin.getOrderManager().getMatchMode(player.getUniqueId()))
                .thenAccept(id -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The codes here are swapped compared with /ah sell: -2 means not enough money
                    // and -3 means the per-player order limit. A positive value is the new order
                    // id, echoed back in order-created, and anything else is reported as
                    // invalid-amount.
                    if (id == -2) {
                        player.sendMessage(plugin.getMessageManager().get("not-enough-money"));
                    } else if (id == -3) {
                        player.sendMessage(plugin.getMessageManager().get("order-max",
                                "%max%", String.valueOf(plugin.getConfigManager().getMaxOrdersPerPlayer())));
                    } else if (id > 0) {
                        player.sendMessage(plugin.getMessageManager().get("order-created",
                                "%id%", String.valueOf(id)));
                    } else {
                        player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
                    }
                }));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only create and my are offered at the first position, filtered by the lowercased prefix,
        // with placeholders only after create.
        if (args.length == 1)
            return List.of("create", "my").stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("create"))
            return List.of("<price>");
        if (args.length == 3 && args[0].equalsIgnoreCase("create"))
            return List.of("<amount>");
        return new ArrayList<>();
    }
}
