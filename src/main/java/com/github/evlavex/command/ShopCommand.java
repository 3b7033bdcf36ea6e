package com.github.evlavex.command;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.gui.ShopAdminGUI;
import com.github.evlavex.gui.ShopGUI;
import com.github.evlavex.shop.ShopCategory;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /shop: the category menu, one category directly, or the shop editor.
 */
public class ShopCommand implements CommandExecutor {

    private final EvlaVexPlugin plugin;

    public ShopCommand(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }

        if (!player.hasPermission("simpleeconommy.shop")) {
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // The editor is checked before the shop-disabled switch, so admins can set up a shop that
        // is still closed to players.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            if (!player.hasPermission("simpleeconommy.shop.admin")) {
                player.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
            new ShopAdminGUI(plugin).openMainAdminMenu(player);
            return true;
        }

        if (!plugin.getConfigManager().isShopEnabled()) {
            player.sendMessage(plugin.getMessageManager().get("shop-disabled"));
            return true;
        }

        if (args.length == 0) {
            new ShopGUI(plugin).openMainMenu(player);
            return true;
        }

        // A category the player may not open answers like an unknown one, matching the main menu,
        // which hides such categories too.
        ShopCategory category = plugin.getShopManager().getCategory(args[0]);
        if (category == null || (category.hasPermission() && !player.hasPermission(category.getPermission()))) {
            player.sendMessage(plugin.getMessageManager().get("shop-category-not-found", "%category%", args[0]));
            return true;
        }
        new ShopGUI(plugin).openCategory(player, category, 0);
        return true;
    }
}
