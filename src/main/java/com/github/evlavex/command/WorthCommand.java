/*
 * Reads and edits the per-material sell values kept by the worth manager. onCommand first requires
 * simpleeconommy.worth for every form, then routes by the first argument: no argument shows the
 * held stack (players) or usage (console), "list" pages through all values, the words set, remove,
 * fill and preset need the admin permission as well, and any other word is looked up as a
 * material. Admin edits go straight to the worth manager and echo the result, with fill and preset
 * reporting how many values exist afterwards.
 */
package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionManager;
import com.github.evlavex.config.MessageManager;
import com.github.evlavex.util.NumberUtil;
import com.github.evlavex.worth.WorthManager;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /worth: looking up sell values, listing them, and (with simpleeconommy.worth.admin)
 * editing them. Only the held-item lookup needs a player; the console can use everything else.
 */
public class WorthCommand implements CommandExecutor {

    /**
     * Page size for the list: 25 values make 3 pages, the last holding 5.
     */
    private static final int ENTRIES_PER_PAGE = 10;

    private final EvlaVexPlugin plugin;

    public WorthCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        // This base permission gates every form, so an admin also needs it before the admin check
        // further down is reached.
        if (!sender.hasPermission("simpleeconommy.worth")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            if (sender instanceof Player player) {
                showHand(player);
            } else {
                sender.sendMessage(messages.get("usage", "%usage%", "/worth <material|list [page]>"));
            }
            return true;
        }

        // Lowercased only for matching; the original args[0] is what showMaterial and the error
        // messages receive.
        String sub = args[0].toLowerCase();
        if (sub.equals("list")) {
            showList(sender, args);
            return true;
        }

        // These four words are reserved and checked before any material lookup, so they never
        // reach showMaterial, and the admin permission is asked for only here.
        boolean adminAction = sub.equals("set") || sub.equals("remove") || sub.equals("fill") || sub.equals("preset");
        if (!adminAction) {
            // Anything else is read as a material name, e.g. /worth diamond.
            showMaterial(sender, args[0]);
            return true;
        }

        if (!sender.hasPermission("simpleeconommy.worth.admin")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        switch (sub) {
            case "set"    -> setValue(sender, args);
            case "remove" -> removeValue(sender, args);
            case "fill"   -> fill(sender, args);
            // adminAction already limited sub to four words, so the default branch can only be
            // "preset".
            default       -> loadPreset(sender);
        }
        return true;
    }

    private void showHand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().get("sell-no-item"));
            return;
        }
        WorthManager worth = plugin.getWorthManager();
        if (!worth.hasValue(hand.getType())) {
            player.sendMessage(plugin.getMessageManager().get("worth-not-set"));
            return;
        }
        // Shows the value of one item and of the held stack, e.g. 3.0 each with 16 held gives
        // 48.0.
        double each = worth.getValue(hand.getType());
        player.sendMessage(plugin.getMessageManager().get("worth-hand",
                "%price%", plugin.getMoneyFormatter().format(each),
                "%total%", plugin.getMoneyFormatter().format(each * hand.getAmount())));
    }

    private void showMaterial(CommandSender sender, String name) {
        Material material = parseMaterial(name);
        if (material == null) {
            sender.sendMessage(plugin.getMessageManager().get("worth-invalid-material", "%material%", name));
            return;
        }
        WorthManager worth = plugin.getWorthManager();
        if (!worth.hasValue(material)) {
            sender.sendMessage(plugin.getMessageManager().get("worth-not-set"));
            return;
        }
        // The name comes from a fresh one-item stack of the material, not from any stack the
        // sender holds.
        sender.sendMessage(plugin.getMessageManager().get("worth-item",
                "%item%", AuctionManager.getItemDisplayName(new ItemStack(material)),
                "%price%", plugin.getMoneyFormatter().format(worth.getValue(material))));
    }

    private void showList(CommandSender sender, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        // Paging below slices this list by index, so pages follow the order getSortedValues
        // returns.
        List<Map.Entry<Material, Double>> entries = plugin.getWorthManager().getSortedValues();
        if (entries.isEmpty()) {
            sender.sendMessage(messages.get("worth-list-empty"));
            return;
        }

        // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages; the empty case returned
        // above, so pages is at least 1.
        int pages = (entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE;
        // A missing or invalid page shows the first one, and a page past the end shows the last.
        int page = args.length > 1 ? NumberUtil.parsePositiveInt(args[1]) : 1;
        // Clamped into 1..pages, e.g. page 7 of 3 becomes 3.
        page = Math.max(1, Math.min(page, pages));

        sender.sendMessage(messages.getNoPrefix("worth-list-header",
                "%page%", String.valueOf(page), "%pages%", String.valueOf(pages)));
        // For page 3 of 25 entries, start is 20 and end is min(30, 25) = 25, so five entries are
        // sent.
        int start = (page - 1) * ENTRIES_PER_PAGE;
        int end = Math.min(start + ENTRIES_PER_PAGE, entries.size());
        for (Map.Entry<Material, Double> entry : entries.subList(start, end)) {
            sender.sendMessage(messages.getNoPrefix("worth-list-entry",
                    "%material%", entry.getKey().name(),
                    "%price%", plugin.getMoneyFormatter().format(entry.getValue())));
        }
    }

    private void setValue(CommandSender sender, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        // args[0] is the sub-command, so the material is args[1] and the price args[2].
        if (args.length < 3) {
            sender.sendMessage(messages.get("usage", "%usage%", "/worth set <material> <price>"));
            return;
        }
        Material material = parseMaterial(args[1]);
        if (material == null) {
            sender.sendMessage(messages.get("worth-invalid-material", "%material%", args[1]));
            return;
        }
        // Zero is a valid value: the item counts as sellable but pays nothing.
        double price = NumberUtil.parseNonNegativeDouble(args[2]);
        // Any negative result counts as a failed parse, since only non-negative prices are
        // accepted.
        if (price < 0) {
            sender.sendMessage(messages.get("invalid-amount"));
            return;
        }
        plugin.getWorthManager().setValue(material, price);
        sender.sendMessage(messages.get("worth-set",
                "%material%", material.name(), "%price%", plugin.getMoneyFormatter().format(price)));
    }

    private void removeValue(CommandSender sender, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        if (args.length < 2) {
            sender.sendMessage(messages.get("usage", "%usage%", "/worth remove <material>"));
            return;
        }
        Material material = parseMaterial(args[1]);
        if (material == null) {
            sender.sendMessage(messages.get("worth-invalid-material", "%material%", args[1]));
            return;
        }
        // Checked first so that removing a material with no value reports worth-not-found instead
        // of a removal message.
        if (!plugin.getWorthManager().hasValue(material)) {
            sender.sendMessage(messages.get("worth-not-found", "%material%", material.name()));
            return;
        }
        plugin.getWorthManager().removeValue(material);
        sender.sendMessage(messages.get("worth-removed", "%material%", material.name()));
    }

    private void fill(CommandSender sender, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        if (args.length < 2) {
            sender.sendMessage(messages.get("usage", "%usage%", "/worth fill <price>"));
            return;
        }
        // Parsed and checked exactly like the price in set, so 0 is accepted.
        double price = NumberUtil.parseNonNegativeDouble(args[1]);
        if (price < 0) {
            sender.sendMessage(messages.get("invalid-amount"));
            return;
        }
        // This replaces every existing value, including ones set by hand.
        plugin.getWorthManager().fillAllWith(price);
        // The count is read after the fill, from the size of getAllValues.
        sender.sendMessage(messages.get("worth-filled",
                "%price%", plugin.getMoneyFormatter().format(price),
                "%count%", String.valueOf(plugin.getWorthManager().getAllValues().size())));
    }

    private void loadPreset(CommandSender sender) {
        // The worth.yml packaged in the jar holds the shipped values, so this undoes a fill or any
        // edits made since.
        if (!plugin.getWorthManager().loadPresetResource("worth.yml")) {
            sender.sendMessage(plugin.getMessageManager().get("worth-preset-failed"));
            return;
        }
        // As with fill, the count reflects the values present after loading.
        sender.sendMessage(plugin.getMessageManager().get("worth-preset-loaded",
                "%count%", String.valueOf(plugin.getWorthManager().getAllValues().size())));
    }

    /** Case-insensitive material lookup; null for a name no material has. */
    private Material parseMaterial(String name) {
        try {
            // Matches the enum constant name, so "diamond_sword" is found while "diamond sword" is
            // not.
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
