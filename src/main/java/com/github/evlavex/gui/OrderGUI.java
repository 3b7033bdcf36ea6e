/*
 * Builds the two 54-slot order browsers: the public order list, also used for search results, and
 * the player's own orders. Each shows up to 45 orders per page in slots 0–44 and puts its controls
 * in the bottom row, 45–53. For the public list, encodeOrderData packs the page, sort and search
 * text into the inventory holder, so a click handler can read them back with decodeOrderData and
 * call openMainMenu again; the own-orders view stores only its page. Each order's item is rebuilt
 * from its stored Base64 data and given lore built from the order's fields.
 */
package com.github.evlavex.gui;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.order.Order;
import com.github.evlavex.order.OrderSort;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemBuilder;
import com.github.evlavex.util.ItemSerializer;
import com.github.evlavex.util.MoneyFormatter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class OrderGUI {

    private final EvlaVexPlugin plugin;

    /**
     * Built once when the class loads and placed into every inventory this class opens.
     */
    private static final ItemStack FILLER = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
    private static final ItemStack CLOSE = new ItemBuilder(Material.BARRIER).name("&c✕ Close").build();

    public OrderGUI(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The caller passes orders already filtered and sorted; sort and query are only shown and
     * stored here, never applied. The page is clamped: with 100 orders, totalPages = ceil(100/45)
     * = 3, so page 5 becomes 2 and -1 becomes 0, and an empty list still gives one page.
     */
    public void openMainMenu(Player player, List<Order> orders, int page, OrderSort sort, String query, boolean isSearch) {
        int usableSlots = 45;
        int totalPages = Math.max(1, (int) Math.ceil(orders.size() / (double) usableSlots));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        GUIHolder.GUIType type = isSearch ? GUIHolder.GUIType.ORDER_SEARCH : GUIHolder.GUIType.ORDER_MAIN;
        // Stores the clamped page, not the requested one, so a handler that decodes it and steps
        // by one starts from the page actually shown.
        GUIHolder holder = new GUIHolder(type, encodeOrderData(page, sort, query));
        String title = isSearch
                ? plugin.getMessageManager().getRaw("gui-title-order-search").replace("%query%", query == null ? "" : query)
                : plugin.getMessageManager().getRaw("gui-title-order");
        if (totalPages > 1) title = title + " &8(" + (page + 1) + "/" + totalPages + ")";
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(title));

        // Filler goes in first, so slots 45 and 53 stay panes when there is no previous or next
        // page.
        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);

        if (page > 0) gui.setItem(45, new ItemBuilder(Material.ARROW).name("&e← Previous Page").build());
        if (page < totalPages - 1) gui.setItem(53, new ItemBuilder(Material.ARROW).name("&eNext Page →").build());

        gui.setItem(46, new ItemBuilder(Material.COMPARATOR)
                .name("&bSort: &f" + sortLabel(sort))
                .lore("&7Click to change.")
                .build());
        gui.setItem(47, new ItemBuilder(Material.CHEST)
                .name("&6My Orders")
                .lore("&7View your orders.")
                .build());
        gui.setItem(48, new ItemBuilder(Material.ANVIL)
                .name("&aCreate Order")
                .lore("&7Create a new order.")
                .build());
        gui.setItem(49, new ItemBuilder(Material.TARGET)
                .name("&dMatch: &fItem Type + Enchants")
                .lore("&7NBT data is ignored.")
                .build());
        gui.setItem(50, new ItemBuilder(Material.OAK_SIGN)
                .name("&bSearch")
                .lore("&7Use a sign to search.")
                .build());
        gui.setItem(51, CLOSE);
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        gui.setItem(52, new ItemBuilder(Material.GOLD_INGOT)
                .name("&6Balance: &a" + plugin.getMoneyFormatter().format(balance))
                .build());

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        // On page 2 with 100 orders, start = 90 and end = min(135, 100) = 100, so orders 90–99
        // fill slots 0–9.
        int start = page * usableSlots;
        int end = Math.min(start + usableSlots, orders.size());

        for (int i = start; i < end; i++) {
            Order order = orders.get(i);
            ItemStack item = ItemSerializer.fromBase64(order.getItemData());
            // An order whose item data can't be rebuilt is skipped and its slot stays empty. Later
            // orders keep their own slots because the slot is i - start, not a running counter.
            if (item == null) continue;

            ItemStack display = item.clone();
            // The stack size only hints at the remaining count and stays within 1..64: 0 remaining
            // shows 1 item and 200 shows 64. The exact figure is in the lore.
            display.setAmount(Math.min(64, Math.max(1, order.getAmountRemaining())));

            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore = new ArrayList<>();
                lore.add(ColorUtil.colorize("&7Buyer: &f" + order.getBuyerName()));
                lore.add(ColorUtil.colorize("&7Price: &a" + fmt.format(order.getPricePer()) + " &7each"));
                lore.add(ColorUtil.colorize("&7Remaining: &f" + order.getAmountRemaining() + "/" + order.getAmountTotal()));
                lore.add(ColorUtil.colorize("&7Match: &fItem Type + Enchants"));
                lore.add(ColorUtil.colorize("&7ID: &8#" + order.getId()));
                lore.add(ColorUtil.colorize(""));
                lore.add(ColorUtil.colorize("&eClick to fulfill"));
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(i - start, display);
        }

        player.openInventory(gui);
    }

    /**
     * Same paging as the main menu, but the holder keeps only the page number and the lore offers
     * cancelling instead of fulfilling. Back and Close hold 45 and 53, so the arrows sit at 48 and
     * 50.
     */
    public void openMyOrders(Player player, List<Order> orders, int page) {
        int usableSlots = 45;
        int totalPages = Math.max(1, (int) Math.ceil(orders.size() / (double) usableSlots));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.ORDER_MY, String.valueOf(page));
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.getMessageManager().getRaw("gui-title-order-my")));

        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);

        gui.setItem(45, new ItemBuilder(Material.ARROW).name("&c← Back").build());
        gui.setItem(53, CLOSE);
        if (page > 0) gui.setItem(48, new ItemBuilder(Material.ARROW).name("&e← Previous Page").build());
        if (page < totalPages - 1) gui.setItem(50, new ItemBuilder(Material.ARROW).name("&eNext Page →").build());

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        int start = page * usableSlots;
        int end = Math.min(start + usableSlots, orders.size());

        // Same loop as openMainMenu, including skipped items and the 1..64 stack size, but the
        // lore has no buyer line.
        for (int i = start; i < end; i++) {
            Order order = orders.get(i);
            ItemStack item = ItemSerializer.fromBase64(order.getItemData());
            if (item == null) continue;

            ItemStack display = item.clone();
            display.setAmount(Math.min(64, Math.max(1, order.getAmountRemaining())));

            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore = new ArrayList<>();
                lore.add(ColorUtil.colorize("&7Price: &a" + fmt.format(order.getPricePer()) + " &7each"));
                lore.add(ColorUtil.colorize("&7Remaining: &f" + order.getAmountRemaining() + "/" + order.getAmountTotal()));
                lore.add(ColorUtil.colorize("&7Match: &fItem Type + Enchants"));
                lore.add(ColorUtil.colorize("&7ID: &8#" + order.getId()));
                lore.add(ColorUtil.colorize(""));
                lore.add(ColorUtil.colorize("&cClick to cancel"));
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(i - start, display);
        }

        player.openInventory(gui);
    }

    /**
     * Produces page|SORT|query. For example, page 2 with LOWEST_PRICE and no query gives
     * "2|LOWEST_PRICE|". The query is URL-safe Base64, whose alphabet has no '|', so a pipe typed
     * in a search can't break the split.
     */
    public static String encodeOrderData(int page, OrderSort sort, String query) {
        String q = query == null ? "" : Base64.getUrlEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));
        return page + "|" + sort.name() + "|" + q;
    }

    /**
     * Each field falls back on its own. Null or empty data gives page 0, NEWEST and an empty
     * query, and a bad number, unknown sort name or invalid Base64 resets only that field. The
     * limit -1 keeps the trailing empty query part. The page isn't range-checked here;
     * openMainMenu clamps it.
     */
    public static OrderData decodeOrderData(String data) {
        if (data == null || data.isEmpty()) return new OrderData(0, OrderSort.NEWEST, "");
        String[] parts = data.split("\\|", -1);
        int page = 0;
        OrderSort sort = OrderSort.NEWEST;
        String query = "";
        if (parts.length > 0) {
            try { page = Integer.parseInt(parts[0]); } catch (NumberFormatException ignored) {}
        }
        if (parts.length > 1) {
            try { sort = OrderSort.valueOf(parts[1]); } catch (IllegalArgumentException ignored) {}
        }
        if (parts.length > 2 && !parts[2].isEmpty()) {
            try { query = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) {}
        }
        return new OrderData(page, sort, query);
    }

    /**
     * A switch expression over an enum must cover every constant, so a new OrderSort value needs a
     * label here before the code compiles.
     */
    private static String sortLabel(OrderSort sort) {
        return switch (sort) {
            case NEWEST -> "Newest";
            case LOWEST_PRICE -> "Lowest Price";
            case HIGHEST_PRICE -> "Highest Price";
        };
    }

    public record OrderData(int page, OrderSort sort, String query) {}
}
