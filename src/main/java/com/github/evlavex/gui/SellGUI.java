/*
 * Opens an empty 54-slot sell inventory. The top five rows, slots 0–44, are left free for the
 * player's items. The bottom row is gray filler, with confirm, total value and cancel buttons in
 * its middle.
 */
package com.github.evlavex.gui;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SellGUI {

    private final EvlaVexPlugin plugin;

    public SellGUI(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    private static final ItemStack FILLER = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
            .name(" ").build();

    public void open(Player player) {
        // The holder is created with the SELL_GUI type alone and no data string.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SELL_GUI);
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.getMessageManager().getRaw("sell-gui-title")));

        // Bottom row: confirm, total value, cancel
        for (int i = 45; i < 54; i++) {
            gui.setItem(i, FILLER);
        }

        // Confirm button at slot 48
        gui.setItem(48, new ItemBuilder(Material.LIME_STAINED_GLASS_PANE)
                .name("&a&lCONFIRM SALE")
                .lore("&7Click to sell all items above.")
                .build());

        // Value display at slot 49
        gui.setItem(49, new ItemBuilder(Material.PAPER)
                .name("&7Total Value: &a$0")
                .lore("&7Place items above to see the total value.")
                .build());

        // Cancel button at slot 50
        gui.setItem(50, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                .name("&c&lCANCEL")
                .lore("&7Returns all items to your inventory.")
                .build());

        player.openInventory(gui);
    }
}
