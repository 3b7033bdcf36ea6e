/*
 * Builds the admin screens for editing the shop: a 54-slot overview and a per-category editor,
 * each tagged with a GUIHolder type so clicks can be routed. The overview puts action buttons in
 * the top row, shop items in slots 9–44 and categories in the bottom row. The editor places a
 * category's items at their own stored slots and keeps its last row for buttons. Item displays are
 * clones of each ShopItem's stack with admin lore added, so the stored stacks are left as they
 * are.
 */
package com.github.evlavex.gui;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.shop.ShopCategory;
import com.github.evlavex.shop.ShopItem;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemBuilder;
import com.github.evlavex.util.MoneyFormatter;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopAdminGUI {

    private final EvlaVexPlugin plugin;

    public ShopAdminGUI(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Button stacks are built once at class load and shared by every inventory this class opens.
     */
    private static final ItemStack BORDER = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
    private static final ItemStack SAVE_BUTTON = new ItemBuilder(Material.WRITABLE_BOOK)
            .name("&6&lSave All").lore("&7Save changes to shops.yml.").build();
    private static final ItemStack RELOAD_BUTTON = new ItemBuilder(Material.REDSTONE)
            .name("&c&lReload").lore("&7Reload shops.yml from disk.").build();
    private static final ItemStack ADD_BUTTON = new ItemBuilder(Material.EMERALD)
            .name("&a&l+ Add Item").lore("&7Hold an item and click.", "&7Then choose prices, category, and slot.").glow(true).build();
    private static final ItemStack CREATE_CATEGORY_BUTTON = new ItemBuilder(Material.CRAFTING_TABLE)
            .name("&d&l+ Create Category").lore("&7Hold an item as the icon,", "&7or leave hand empty for a chest.").glow(true).build();
    private static final ItemStack HELP_BUTTON = new ItemBuilder(Material.BOOK)
            .name("&aShop Editor").lore("&7Place an item in a slot.", "&7Right-click it to set prices.", "&7Use &fk/m/b &7for large numbers.", "&7One price sets buy only.", "&7Use &f-1 &7to disable buy or sell.").build();
    private static final ItemStack BACK_BUTTON = new ItemBuilder(Material.ARROW).name("&cBack").build();
    private static final ItemStack CANCEL_BUTTON = new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name("&cClose").build();

    public void openMainAdminMenu(Player player) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_ADMIN);
        Inventory inv = Bukkit.createInventory(holder, 54, ColorUtil.colorize("&4&lShop Admin"));

        // The border fills the whole top row first, and the four buttons then overwrite slots 1,
        // 3, 5 and 7, leaving panes at 0, 2, 4, 6 and 8.
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, BORDER);
        }

        inv.setItem(1, SAVE_BUTTON);
        inv.setItem(3, RELOAD_BUTTON);
        inv.setItem(5, ADD_BUTTON);
        inv.setItem(7, CREATE_CATEGORY_BUTTON);

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        // Items go in getAllItems order starting at slot 9. Only 36 fit (slots 9–44), so any after
        // the 36th don't appear on this screen.
        int slot = 9;
        for (ShopItem item : plugin.getShopManager().getAllItems()) {
            if (slot >= 45) break;
            ItemStack display = item.getItemStack().clone();
            // Each item is shown as a single item, whatever the stored stack size.
            display.setAmount(1);
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore = new ArrayList<>();
                lore.add(ColorUtil.colorize("&8ID: " + item.getId()));
                // A side that can't be used shows "Disabled" instead of a price.
                lore.add(ColorUtil.colorize("&7Buy: &a" + (item.canBuy() ? fmt.format(item.getBuyPrice()) : "Disabled")));
                lore.add(ColorUtil.colorize("&7Sell: &a" + (item.canSell() ? fmt.format(item.getSellPrice()) : "Disabled")));
                lore.add(ColorUtil.colorize("&7Category: &f" + item.getCategoryId()));
                lore.add(ColorUtil.colorize("&7Slot: &f" + item.getSlot()));
                lore.add(ColorUtil.colorize(""));
                lore.add(ColorUtil.colorize("&6Middle-click to change prices"));
                lore.add(ColorUtil.colorize("&cShift-click to delete"));
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            inv.setItem(slot++, display);
        }

        for (int i = 45; i < 54; i++) inv.setItem(i, BORDER);

        List<ShopCategory> cats = plugin.getShopManager().getSortedCategories();
        // Categories fill slots 45–53 in getSortedCategories order. At most nine are shown and the
        // rest are skipped.
        int catSlot = 45;
        for (ShopCategory cat : cats) {
            if (catSlot >= 54) break;
            inv.setItem(catSlot++, new ItemBuilder(cat.getIcon())
                    .name(cat.getTitle())
                    .lore("&8ID: " + cat.getId(),
                            "&7Size: &f" + cat.getSize(),
                            "&7Slot: &f" + cat.getSlot(),
                            "",
                            "&eClick to edit",
                            "&cShift-click to delete")
                    .build());
        }

        player.openInventory(inv);
    }

    /**
     * The inventory takes the category's size, and the item area is everything above its last row.
     * For example, size 27 shows items in slots 0–17, with Back at 18, Help at 22 and Close at 26.
     */
    public void openCategoryEditor(Player player, ShopCategory category) {
        int size = category.getSize();
        // The category id is the holder data, so a click can find which category is edited.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_ADMIN_EDIT, category.getId());
        Inventory inv = Bukkit.createInventory(holder, size, ColorUtil.colorize("&4Edit: " + category.getTitle()));

        // Only items above the bottom row are shown, so none can cover the buttons there.
        for (ShopItem item : plugin.getShopManager().getItems(category.getId())) {
            // Negative slots are skipped as well as bottom-row ones.
            if (item.getSlot() >= 0 && item.getSlot() < size - 9) {
                inv.setItem(item.getSlot(), buildAdminDisplay(item));
            }
        }

        for (int i = size - 9; i < size; i++) inv.setItem(i, BORDER);
        // The buttons overwrite border panes, so their positions follow the size: size-9 is the
        // row's first slot, size-5 its middle and size-1 its last.
        inv.setItem(size - 9, BACK_BUTTON);
        inv.setItem(size - 5, HELP_BUTTON);
        inv.setItem(size - 1, CANCEL_BUTTON);

        player.openInventory(inv);
    }

    /**
     * Unlike the overview, this keeps the stored stack amount. An air stack shows nothing and has
     * no meta, so the display is rebuilt from the item's material and display name.
     */
    private ItemStack buildAdminDisplay(ShopItem item) {
        MoneyFormatter fmt = plugin.getMoneyFormatter();
        ItemStack display = item.getItemStack().clone();
        if (display.getType().isAir()) {
            display = new ItemBuilder(item.getMaterial()).name(item.getDisplayName()).build();
        }
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<Component> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("&7Buy: &a" + (item.canBuy() ? fmt.format(item.getBuyPrice()) : "Disabled")));
            lore.add(ColorUtil.colorize("&7Sell: &a" + (item.canSell() ? fmt.format(item.getSellPrice()) : "Disabled")));
            lore.add(ColorUtil.colorize(""));
            lore.add(ColorUtil.colorize("&eRight-click to set prices"));
            lore.add(ColorUtil.colorize("&7Input: &fbuy [sell]"));
            lore.add(ColorUtil.colorize("&7Example: &f100k &7or &f100k 50k"));
            // Setting the lore replaces any lore the stored item had, on this copy only.
            meta.lore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }
}
