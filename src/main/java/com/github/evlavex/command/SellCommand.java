/*
 * Turns item stacks into balance using the per-material values held by the worth manager.
 * onCommand checks for a player sender and the sell permission, then opens the sell GUI when there
 * is no argument, or dispatches on the first argument to sellHand or sellAll. Both selling paths
 * follow one pattern: compute a total as value times stack amount, make a single addBalance call,
 * and clear inventory slots only when that call reports success.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionManager;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.gui.SellGUI;
import com.github.evlavex.worth.WorthManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Handles /sell. Items are priced by material through worth.yml. The money is credited before any
 * item is taken, so a refused payment (for example at the balance cap) costs the player nothing.
 */
public class SellCommand implements CommandExecutor {

    private final EvlaVexPlugin plugin;

    public SellCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }

        if (!player.hasPermission("simpleeconommy.sell")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            new SellGUI(plugin).open(player);
            return true;
        }

        // Only the first argument is read, and it is lowercased, so "/sell HAND" works and any
        // extra words are ignored.
        switch (args[0].toLowerCase()) {
            case "hand" -> sellHand(player);
            case "all"  -> sellAll(player);
            default     -> player.sendMessage(plugin.getMessageManager()
                    .get("usage", "%usage%", "/sell [hand|all]"));
        }
        return true;
    }

    private void sellHand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().get("sell-no-item"));
            return;
        }

        WorthManager worth = plugin.getWorthManager();
        if (!worth.hasValue(hand.getType())) {
            player.sendMessage(plugin.getMessageManager().get("sell-not-sellable"));
            return;
        }

        int amount = hand.getAmount();
        // Value per item times the whole stack: at 2.5 each, a stack of 64 is priced at 160.0.
        double price = worth.getValue(hand.getType()) * amount;
        // Read before the slot is cleared, since the hand stack is the live one in the inventory.
        String itemName = AuctionManager.getItemDisplayName(hand);

        // A price of 0 is refused here as invalid-amount, which keeps the item in the hand.
        TransactionResult result = plugin.getEconomyManager().addBalance(player.getUniqueId(), price);
        if (!result.success()) {
            player.sendMessage(plugin.getMessageManager().get(result.messageKey()));
            return;
        }
        // The entire stack is removed, which is exactly the amount that was priced above.
        player.getInventory().setItemInMainHand(null);

        player.sendMessage(plugin.getMessageManager().get("sell-success",
                "%amount%", String.valueOf(amount),
                "%item%", itemName,
                "%price%", plugin.getMoneyFormatter().format(price)));
    }

    private void sellAll(Player player) {
        WorthManager worth = plugin.getWorthManager();
        PlayerInventory inventory = player.getInventory();

        // The slots are collected first and emptied only after the payment succeeded.
        List<Integer> slots = new ArrayList<>();
        double total = 0;
        int count = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // A material whose value is 0 passes this filter, so such a stack is collected and
            // later cleared along with paid stacks. If every collected stack is worth 0, the total
            // stays 0 and addBalance refuses it, so all of them stay in the inventory.
            if (stack == null || stack.getType().isAir() || !worth.hasValue(stack.getType())) continue;
            slots.add(slot);
            total += worth.getValue(stack.getType()) * stack.getAmount();
            // count totals items rather than stacks: stacks of 64 and 10 report 74.
            count += stack.getAmount();
        }

        // Empty means no slot held a valued material, which gets its own message instead of an
        // attempt to pay nothing.
        if (slots.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().get("sell-nothing-to-sell"));
            return;
        }

        TransactionResult result = plugin.getEconomyManager().addBalance(player.getUniqueId(), total);
        if (!result.success()) {
            player.sendMessage(plugin.getMessageManager().get(result.messageKey()));
            return;
        }
        // Only the recorded slots are cleared; slots skipped during the scan keep their items.
        for (int slot : slots) {
            inventory.setItem(slot, null);
        }

        player.sendMessage(plugin.getMessageManager().get("sell-all-success",
                "%items%", String.valueOf(count),
                "%price%", plugin.getMoneyFormatter().format(total)));
    }
}
