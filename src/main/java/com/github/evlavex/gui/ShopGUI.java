/*
 * Builds the shop's chest inventories and opens them for a player. Each method fills a fresh
 * inventory and tags it with a GUIHolder carrying a GUIType, and for some screens a colon-joined
 * data string such as "categoryId:page". The screens are the main category menu, the paged
 * category listing, the item and category slot pickers, the category picker and the buy/sell
 * confirm screen. The static button stacks are shared by every screen. buildShopItemDisplay
 * renders one ShopItem with price lore for both the category listing and the item slot picker.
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
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds all shop-related GUI inventories for EvlaVex.
 *
 * <p>GUIs managed:
 * <ul>
 *   <li>Main category selection menu</li>
 *   <li>Per-category item listing (paginated when needed)</li>
 *   <li>Slot picker for admin item placement</li>
 *   <li>Confirm buy/sell action with amount controls</li>
 * </ul>
 *
 */
public class ShopGUI {

    /**
     * Source of the config, shop, economy and money-formatter managers that every open method
     * reads when it builds a screen.
     */
    private final EvlaVexPlugin plugin;

    /**
     * Shared decorative and navigation stacks, built once when the class loads and placed into
     * every screen. Their names use & colour codes.
     */
    private static final ItemStack FILLER =
            new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
    private static final ItemStack BACK_BUTTON =
            new ItemBuilder(Material.ARROW).name("&c← Back").build();
    private static final ItemStack CLOSE_BUTTON =
            new ItemBuilder(Material.BARRIER).name("&c✕ Close").build();
    private static final ItemStack NEXT_PAGE =
            new ItemBuilder(Material.ARROW).name("&eNext Page →").build();
    private static final ItemStack PREV_PAGE =
            new ItemBuilder(Material.ARROW).name("&e← Previous Page").build();
    /**
     * Shown only in openCategory, and only to players holding the shop admin or edit permission.
     */
    private static final ItemStack ADD_BUTTON =
            new ItemBuilder(Material.EMERALD)
                    .name("&a&l+ Add Item")
                    .lore("&7Hold an item and click.", "&7Then enter buy/sell prices.")
                    .glow(true)
                    .build();

    public ShopGUI(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the top-level menu, placing category icons at the slot each category configures.
     */
    public void openMainMenu(Player player) {
        int size = plugin.getConfigManager().getShopMainSize();
        // Rounds the configured size up to a whole row, so 20 becomes (2 + 1) * 9 = 27, while 27
        // stays 27.
        if (size % 9 != 0) {
            size = (size / 9 + 1) * 9;
        }
        // Clamps the size to the chest range of 9 to 54. A configured 0 passes the rounding
        // unchanged and becomes 9 here, and 60 rounds to 63 and then drops to 54.
        size = Math.min(54, Math.max(9, size));

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_MAIN);
        Inventory gui = Bukkit.createInventory(holder, size,
                ColorUtil.colorize(plugin.getConfigManager().getShopTitle()));

        // Filler goes into every slot first, so any slot without a category shows glass, and the
        // icons placed below overwrite it.
        for (int i = 0; i < size; i++) {
            gui.setItem(i, FILLER);
        }

        // A category with no permission is visible to everyone. Otherwise the player needs that
        // category's permission.
        List<ShopCategory> visible = plugin.getShopManager().getSortedCategories().stream()
                .filter(c -> !c.hasPermission() || player.hasPermission(c.getPermission()))
                .collect(Collectors.toList());

        for (ShopCategory cat : visible) {
            int itemCount = plugin.getShopManager().getItems(cat.getId()).size();
            ItemStack icon = new ItemBuilder(cat.getIcon())
                    .name(cat.getTitle())
                    .lore("&7Items: &f" + itemCount, "", "&eClick to browse!")
                    .build();
            int slot = cat.getSlot();
            // A category whose slot lies outside this inventory is skipped silently. When two
            // categories share a slot, the later one in sorted order wins.
            if (slot >= 0 && slot < size) {
                gui.setItem(slot, icon);
            }
        }

        // The close button goes in the middle of the bottom row and the balance in the last slot.
        // Both are placed after the icons, so they overwrite any category set to those slots.
        gui.setItem(size - 5, CLOSE_BUTTON);
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        gui.setItem(size - 1,
                new ItemBuilder(Material.GOLD_INGOT)
                        .name("&6Balance: &a" + plugin.getMoneyFormatter().format(balance))
                        .build());

        player.openInventory(gui);
    }

    /**
     * The bottom row is reserved for controls, so usableSlots = size - 9. With size 54 and 100
     * items, that is ceil(100 / 45) = 3 pages, and a requested page of 5 is clamped to index 2.
     */
    public void openCategory(Player player, ShopCategory category, int page) {
        int size = category.getSize();
        int usableSlots = size - 9;

        List<ShopItem> items = plugin.getShopManager().getItems(category.getId());
        // An empty item list still gives one page because of Math.max(1, ...).
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / usableSlots));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        // The holder stores the category id and the clamped page index, for example "ores:0".
        String holderData = category.getId() + ":" + page;
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_CATEGORY, holderData);

        String title = category.getTitle();
        // The page counter appears only when there is more than one page, shown 1-based as "
        // (2/3)".
        if (totalPages > 1) title += " &8(" + (page + 1) + "/" + totalPages + ")";

        Inventory gui = Bukkit.createInventory(holder, size, ColorUtil.colorize(title));

        // Only the bottom row is filled, so unused item slots above stay empty.
        for (int i = size - 9; i < size; i++) {
            gui.setItem(i, FILLER);
        }

        // Bottom-row layout: back at the far left, previous second, add item in the centre, next
        // second to last, balance last. Previous and next appear only when such a page exists.
        gui.setItem(size - 9, BACK_BUTTON);
        if (page > 0) gui.setItem(size - 8, PREV_PAGE);
        if (page < totalPages - 1) gui.setItem(size - 2, NEXT_PAGE);

        if (player.hasPermission("simpleeconommy.shop.admin")
                || player.hasPermission("simpleeconommy.shop.edit")) {
            gui.setItem(size - 5, ADD_BUTTON);
        }

        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        gui.setItem(size - 1,
                new ItemBuilder(Material.GOLD_INGOT)
                        .name("&6Balance: &a" + plugin.getMoneyFormatter().format(balance))
                        .build());

        MoneyFormatter formatter = plugin.getMoneyFormatter();

        // With one page, each item goes to its own configured slot, and an item whose slot is
        // outside 0 to usableSlots - 1 is not shown.
        if (totalPages == 1) {
            for (ShopItem item : items) {
                int slot = item.getSlot();
                if (slot >= 0 && slot < usableSlots) {
                    gui.setItem(slot, buildShopItemDisplay(item, formatter));
                }
            }
        } else {

            // With several pages, configured slots are ignored and items fill slots in list order.
            // Page 1 at 45 usable slots shows indices 45 to 89 in slots 0 to 44.
            int startIndex = page * usableSlots;
            int endIndex = Math.min(startIndex + usableSlots, items.size());
            for (int i = startIndex; i < endIndex; i++) {
                gui.setItem(i - startIndex, buildShopItemDisplay(items.get(i), formatter));
            }
        }

        player.openInventory(gui);
    }

    /**
     * Shows the category's current items at their configured slots and marks every other upper
     * slot with a lime pane. The holder carries only the category id.
     */
    public void openSlotPicker(Player player, ShopCategory category) {
        int size = category.getSize();

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_SLOT_PICKER,
                category.getId());
        Inventory gui = Bukkit.createInventory(holder, size,
                ColorUtil.colorize("&8Place Item: " + category.getTitle()));

        for (int i = size - 9; i < size; i++) {
            gui.setItem(i, FILLER);
        }
        gui.setItem(size - 9, BACK_BUTTON);
        gui.setItem(size - 5,
                new ItemBuilder(Material.PAPER)
                        .name("&eClick an empty slot")
                        .lore("&7This chooses where the item appears.")
                        .build());

        for (ShopItem item : plugin.getShopManager().getItems(category.getId())) {
            int slot = item.getSlot();
            // This uses the same size - 9 bound as the listing, so bottom-row slots never hold an
            // item.
            if (slot >= 0 && slot < size - 9) {
                gui.setItem(slot, buildShopItemDisplay(item, plugin.getMoneyFormatter()));
            }
        }

        ItemStack emptySlot = new ItemBuilder(Material.LIME_STAINED_GLASS_PANE)
                .name("&aEmpty Slot")
                .lore("&eClick to place your item here.")
                .build();
        // This runs after the items are placed, so only slots still empty get a pane. Each pane is
        // a clone, giving every slot its own stack.
        for (int i = 0; i < size - 9; i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, emptySlot.clone());
            }
        }

        player.openInventory(gui);
    }

    /**
     * Opens the category picker.
     *
     * @param player the player who is managing the shop
     */
    public void openCategoryPicker(Player player) {
        // The admin permission shows every category, including ones whose own permission the
        // player lacks.
        List<ShopCategory> categories = plugin.getShopManager().getSortedCategories().stream()
                .filter(c -> !c.hasPermission()
                        || player.hasPermission(c.getPermission())
                        || player.hasPermission("simpleeconommy.shop.admin"))
                .collect(Collectors.toList());

        // rows is ceil(count / 9) and at least 1, and one extra row holds the controls. Ten
        // categories give rows = 18 / 9 = 2 and size 27, and zero categories give the minimum of
        // 18.
        int rows = Math.max(1, (categories.size() + 8) / 9);
        int size = Math.min(54, Math.max(18, (rows + 1) * 9));

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_CATEGORY_PICKER);
        Inventory gui = Bukkit.createInventory(holder, size,
                ColorUtil.colorize("&8Choose Category"));

        // Categories fill slots in sorted order, not at their configured slot. With 50 categories
        // the size caps at 54, so only the first 45 appear.
        for (int i = 0; i < categories.size() && i < size - 9; i++) {
            ShopCategory cat = categories.get(i);
            gui.setItem(i, new ItemBuilder(cat.getIcon())
                    .name(cat.getTitle())
                    .lore("&eClick to select.")
                    .build());
        }
        for (int i = size - 9; i < size; i++) {
            gui.setItem(i, FILLER);
        }
        gui.setItem(size - 9, BACK_BUTTON);

        player.openInventory(gui);
    }

    /**
     * Opens the category slot picker for category management.
     *
     * @param player the player who is creating or editing a category
     */
    public void openCategorySlotPicker(Player player) {
        // The size is rounded and clamped exactly as in openMainMenu, so slot indices here match
        // the main menu layout.
        int size = plugin.getConfigManager().getShopMainSize();
        if (size % 9 != 0) {
            size = (size / 9 + 1) * 9;
        }
        size = Math.min(54, Math.max(9, size));

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_CATEGORY_SLOT_PICKER);
        Inventory gui = Bukkit.createInventory(holder, size,
                ColorUtil.colorize("&8Choose Category Slot"));

        // Every category is marked as occupied, with no permission filter, because this picks a
        // free position in the shared menu.
        for (ShopCategory cat : plugin.getShopManager().getSortedCategories()) {
            int slot = cat.getSlot();
            if (slot >= 0 && slot < size) {
                gui.setItem(slot, new ItemBuilder(cat.getIcon())
                        .name("&7" + cat.getTitle())
                        .lore("&8Occupied")
                        .build());
            }
        }

        ItemStack emptySlot = new ItemBuilder(Material.LIME_STAINED_GLASS_PANE)
                .name("&aEmpty Slot")
                .lore("&eClick to place category here.")
                .build();
        // Every remaining slot, including the bottom row, becomes a clickable empty pane. This
        // screen has no filler, back or close button.
        for (int i = 0; i < size; i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, emptySlot.clone());
            }
        }

        player.openInventory(gui);
    }

    /**
     * Returns a one-item copy of the shop item with buy-price lines appended below its existing
     * lore. Only the buy price is shown, never the sell price.
     */
    private ItemStack buildShopItemDisplay(ShopItem item, MoneyFormatter formatter) {
        List<String> lore = new ArrayList<>();


        if (item.canBuy()) {
            lore.add("&7Buy Price: &a" + formatter.format(item.getBuyPrice()));
        } else {
            lore.add("&7Buy Price: &cNot available");
        }
        lore.add("");
        if (item.canBuy()) {
            lore.add("&eClick &8» &7Choose amount");
        }

        // The clone keeps lore and amount edits off the item's stored stack. An air stack falls
        // back to a new stack of the item's material.
        ItemStack display = item.getItemStack().clone();
        if (display.getType().isAir()) {
            display = new ItemStack(item.getMaterial());
        }
        display.setAmount(1);
        ItemMeta meta = display.getItemMeta();
        // Without item meta, the copy is returned with no name or price lore.
        if (meta != null) {

            // An existing custom name is kept, and the shop display name is used only when the
            // stack has none.
            if (!meta.hasDisplayName()) {
                meta.displayName(ColorUtil.colorize("&f" + item.getDisplayName()));

            }

            // The original lore comes first, then a blank separator line, then the price lines
            // built above.
            List<Component> newLore = new ArrayList<>();
            if (meta.lore() != null) {
                newLore.addAll(meta.lore());
            }
            newLore.add(ColorUtil.colorize(""));
            for (String line : lore) {
                newLore.add(ColorUtil.colorize(line));
            }
            meta.lore(newLore);
            display.setItemMeta(meta);
            return display;
        }
        return display;
    }

    /**
     * Opens the confirm buy/sell GUI with +/- amount adjusters.
     *
     * @param player    the player making the transaction
     * @param item      the shop item
     * @param categoryId the category to return to on cancel
     * @param page      the page to return to on cancel
     * @param amount    the initial transaction amount
     * @param isBuy     true for buy, false for sell
     */
    public void openConfirmGui(Player player, ShopItem item, String categoryId,
                               int page, int amount, boolean isBuy) {
        // The amount is raised to at least 1, with no upper cap, so zero or a negative value opens
        // the screen at 1.
        amount = Math.max(1, amount);

        // The holder data is "categoryId:itemId:page:amount:buy" or ":sell", carrying the whole
        // transaction state in the inventory.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.SHOP_CONFIRM,
                categoryId + ":" + item.getId() + ":" + page + ":" + amount
                        + ":" + (isBuy ? "buy" : "sell"));
        Inventory gui = Bukkit.createInventory(holder, 27,
                ColorUtil.colorize("&8Confirm " + (isBuy ? "Purchase" : "Sale")));

        MoneyFormatter formatter = plugin.getMoneyFormatter();
        for (int i = 0; i < 27; i++) gui.setItem(i, FILLER);

        // The total is the unit price times the full amount, so a buy price of 2.5 with amount 100
        // gives 250.
        double totalPrice = isBuy
                ? item.getBuyPrice() * amount
                : item.getSellPrice() * amount;

        // The preview stack count is capped at 64 because amount may exceed one stack, while the
        // lore still shows the full amount.
        ItemStack preview = item.getItemStack(Math.min(64, amount));
        ItemMeta meta = preview.getItemMeta();
        if (meta != null) {

            if (!meta.hasDisplayName()) meta.displayName(ColorUtil.colorize("&f" + item.getDisplayName()));
            List<Component> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("&7Amount: &f" + amount));
            lore.add(ColorUtil.colorize("&7" + (isBuy ? "Cost" : "Value") + ": &a" + formatter.format(totalPrice)));
            // Unlike buildShopItemDisplay, the preview's lore is replaced, not appended to.
            meta.lore(lore);
            preview.setItemMeta(meta);
        }
        // Slot 13 is the centre of the three-row, 27-slot screen.
        gui.setItem(13, preview);

        // Decrease panes sit left of the preview in slots 9 to 11 and increase panes to its right
        // in slots 15 to 17. Their names are the only labels for each step size.
        gui.setItem(9,  new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name("&c-64").lore("&7Decrease amount.").build());
        gui.setItem(10, new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name("&c-32").lore("&7Decrease amount.").build());
        gui.setItem(11, new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name("&c-1").lore("&7Decrease amount.").build());

        gui.setItem(15, new ItemBuilder(Material.LIME_STAINED_GLASS_PANE).name("&a+1").lore("&7Increase amount.").build());
        gui.setItem(16, new ItemBuilder(Material.LIME_STAINED_GLASS_PANE).name("&a+32").lore("&7Increase amount.").build());
        gui.setItem(17, new ItemBuilder(Material.LIME_STAINED_GLASS_PANE).name("&a+64").lore("&7Increase amount.").build());

        // Confirm and cancel sit in the bottom row either side of its centre. The lore on both
        // mentions buying, even for a sale.
        gui.setItem(21, new ItemBuilder(Material.LIME_CONCRETE).name("&a&lCONFIRM").lore("&7Complete the purchase.").build());
        gui.setItem(23, new ItemBuilder(Material.RED_CONCRETE).name("&c&lCANCEL").lore("&7Return to the shop.").build());

        player.openInventory(gui);
    }
}
