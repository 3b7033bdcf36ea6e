package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /money. Without arguments it shows the sender's own balance; with a name it shows an
 * online player's balance, which needs simpleeconommy.money.others.
 */
public class MoneyCommand implements CommandExecutor {

    private final EvlaVexPlugin plugin;

    public MoneyCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // The console has no balance of its own, so it must name a player.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessageManager().get("usage", "%usage%", "/money <player>"));
                return true;
            }
            double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().get("balance",
                    "%balance%", plugin.getMoneyFormatter().format(balance)));
            return true;
        }

        // The permission is checked before the lookup, so senders without it cannot probe who is
        // online.
        if (!sender.hasPermission("simpleeconommy.money.others")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // Only online players have a cached account, so offline names count as not found.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found"));
            return true;
        }

        double balance = plugin.getEconomyManager().getBalance(target.getUniqueId());
        sender.sendMessage(plugin.getMessageManager().get("balance-other",
                "%player%", target.getName(),
                "%balance%", plugin.getMoneyFormatter().format(balance)));
        return true;
    }
}
