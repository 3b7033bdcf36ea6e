/*
 * Runs /eco, an admin balance command that any sender can run, console included. reload is handled
 * first because it takes no target. The second argument must name an online player before give,
 * take, set or reset reaches the economy manager. These economy calls return a TransactionResult
 * directly rather than a future, so replies go out within the same call, and a failed result is
 * answered with the message key it carries. Tab completion shows only the subcommands the sender
 * is allowed to use, then online player names.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class EcoCommand implements CommandExecutor, TabCompleter {

    private final EvlaVexPlugin plugin;

    public EcoCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments at all, or a non-reload subcommand with no player name, prints the usage
        // line.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();

        // reload is checked before the argument-count test, so "/eco reload" alone reloads instead
        // of falling into the help branch that needs a player name.
        if (sub.equals("reload")) {
            if (!sender.hasPermission("simpleeconommy.eco.reload")) {
                sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
            plugin.reloadAllConfigs();
            sender.sendMessage(plugin.getMessageManager().get("reload-success"));
            return true;
        }

        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }

        // The player lookup runs before any per-subcommand permission check, so an unknown name
        // gets player-not-found even from a sender who could not use that subcommand. An
        // unrecognised subcommand with a valid online name reaches the help default.
        // Bukkit.getPlayer only resolves players who are online.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found"));
            return true;
        }

        switch (sub) {
            case "give" -> {
                if (!sender.hasPermission("simpleeconommy.eco.give")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessageManager()
                            .get("usage", "%usage%", "/eco give <player> <amount>"));
                    return true;
                }
                // give and take both require a strictly positive amount, so zero is rejected the
                // same way as unparsable text.
                double amount = NumberUtil.parsePositiveDouble(args[2]);
                if (amount <= 0) {
                    sender.sendMessage(plugin.getMessageManager().get("invalid-amount"));
                    return true;
                }
                TransactionResult r = plugin.getEconomyManager().addBalance(target.getUniqueId(), amount);
                if (!r.success()) {
                    sender.sendMessage(plugin.getMessageManager().get(r.messageKey()));
                    return true;
                }
                // The balance is read again after the change so the reply shows the resulting
                // total: a balance of 100 given 25 reports 125.
                double newBal = plugin.getEconomyManager().getBalance(target.getUniqueId());
                sender.sendMessage(plugin.getMessageManager().get("eco-give",
                        "%amount%",  plugin.getMoneyFormatter().format(amount),
                        "%player%",  target.getName(),
                        "%balance%", plugin.getMoneyFormatter().format(newBal)));
            }
            case "take" -> {
                if (!sender.hasPermission("simpleeconommy.eco.take")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessageManager()
                            .get("usage", "%usage%", "/eco take <player> <amount>"));
                    return true;
                }
                double amount = NumberUtil.parsePositiveDouble(args[2]);
                if (amount <= 0) {
                    sender.sendMessage(plugin.getMessageManager().get("invalid-amount"));
                    return true;
                }
                // Whether a removal may take the balance below zero is up to the economy manager.
                // A refusal arrives as an unsuccessful result, and its message key is sent
                // unchanged.
                TransactionResult r = plugin.getEconomyManager().removeBalance(target.getUniqueId(), amount);
                if (!r.success()) {
                    sender.sendMessage(plugin.getMessageManager().get(r.messageKey()));
                    return true;
                }
                double newBal = plugin.getEconomyManager().getBalance(target.getUniqueId());
                sender.sendMessage(plugin.getMessageManager().get("eco-take",
                        "%amount%",  plugin.getMoneyFormatter().format(amount),
                        "%player%",  target.getName(),
                        "%balance%", plugin.getMoneyFormatter().format(newBal)));
            }
            case "set" -> {
                if (!sender.hasPermission("simpleeconommy.eco.set")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessageManager()
                            .get("usage", "%usage%", "/eco set <player> <amount>"));
                    return true;
                }
                // set parses with the non-negative variant, so "/eco set <player> 0" is accepted
                // while any value below zero is rejected.
                double amount = NumberUtil.parseNonNegativeDouble(args[2]);
                if (amount < 0) {
                    sender.sendMessage(plugin.getMessageManager().get("invalid-amount"));
                    return true;
                }
                TransactionResult r = plugin.getEconomyManager().setBalance(target.getUniqueId(), amount);
                if (!r.success()) {
                    sender.sendMessage(plugin.getMessageManager().get(r.messageKey()));
                    return true;
                }
                // The set reply echoes the requested amount rather than re-reading the balance as
                // give and take do.
                sender.sendMessage(plugin.getMessageManager().get("eco-set",
                        "%amount%",  plugin.getMoneyFormatter().format(amount),
                        "%player%",  target.getName()));
            }
            case "reset" -> {
                if (!sender.hasPermission("simpleeconommy.eco.reset")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                // reset takes no amount argument, and the reply uses the amount carried in the
                // returned result.
                TransactionResult r = plugin.getEconomyManager().resetBalance(target.getUniqueId());
                if (!r.success()) {
                    sender.sendMessage(plugin.getMessageManager().get(r.messageKey()));
                    return true;
                }
                sender.sendMessage(plugin.getMessageManager().get("eco-reset",
                        "%amount%",  plugin.getMoneyFormatter().format(r.amount()),
                        "%player%",  target.getName()));
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * getNoPrefix is used so the help line appears without the prefix that messages fetched with
     * get carry.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager()
                .getNoPrefix("usage", "%usage%", "/eco <give|take|set|reset|reload> [player] [amount]"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String label, String[] args) {
        // Each subcommand is offered only if the sender holds its permission, and the typed text
        // is lowercased before the prefix test.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("simpleeconommy.eco.give"))   subs.add("give");
            if (sender.hasPermission("simpleeconommy.eco.take"))   subs.add("take");
            if (sender.hasPermission("simpleeconommy.eco.set"))    subs.add("set");
            if (sender.hasPermission("simpleeconommy.eco.reset"))  subs.add("reset");
            if (sender.hasPermission("simpleeconommy.eco.reload")) subs.add("reload");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            // Online player names are matched case-insensitively by prefix, so "al" and "AL"
            // suggest the same names.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 3) {
            // The third position gets only the amount placeholder.
            return List.of("<amount>");
        }
        return List.of();
    }
}
