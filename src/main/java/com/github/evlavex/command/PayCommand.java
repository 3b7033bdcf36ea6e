/*
 * Moves money from the player running the command to another online player. onCommand runs a fixed
 * chain of guards, each sending one message and stopping: player sender, pay permission, two
 * arguments, online target, positive amount, and a target other than the sender. Only then does it
 * call the economy manager's transfer, and on success both sides are told the same formatted
 * amount. Every path returns true, so Bukkit never falls back to printing the command's usage
 * itself.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /pay. Both players must be online, because only online players have cached accounts.
 */
public class PayCommand implements CommandExecutor {

    private final EvlaVexPlugin plugin;

    public PayCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }

        if (!player.hasPermission("simpleeconommy.pay")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().get("usage", "%usage%", "/pay <player> <amount>"));
            return true;
        }

        // The target is resolved before the amount is parsed, so an unknown name is reported even
        // when the amount is also bad.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().get("player-not-found"));
            return true;
        }

        // Zero, negative and non-numeric input all come back as -1.
        double amount = NumberUtil.parsePositiveDouble(args[1]);
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().get("invalid-amount"));
            return true;
        }

        // Compared by UUID rather than by the typed name, so any name that resolves to the sender
        // is caught here.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().get("cannot-pay-self"));
            return true;
        }

        // transfer checks funds and the receiver's cap before moving anything, so a failure leaves
        // both balances as they were.
        TransactionResult result = plugin.getEconomyManager()
                .transfer(player.getUniqueId(), target.getUniqueId(), amount);
        // The failure's own message key is shown, so the reason picked by transfer decides the
        // text the payer sees.
        if (!result.success()) {
            player.sendMessage(plugin.getMessageManager().get(result.messageKey()));
            return true;
        }

        // Formatted once and used in both messages; each message fills %player% with the other
        // party's name.
        String formatted = plugin.getMoneyFormatter().format(amount);
        player.sendMessage(plugin.getMessageManager().get("money-sent",
                "%amount%", formatted, "%player%", target.getName()));
        target.sendMessage(plugin.getMessageManager().get("money-received",
                "%amount%", formatted, "%player%", player.getName()));
        return true;
    }
}
