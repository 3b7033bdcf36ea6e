/*
 * Builds the auction house chest menus: browsing and search, the player's own listings, expired
 * listings, the collect screen and the purchase confirmation. Each menu gets a GUIHolder that
 * carries the view type and a string payload, so a clicked inventory can be traced back to its
 * view and state. The payload is the page, sort and query for browsing,
 * "selling:"/"expired:"/"collect:" plus the page, or the listing ID for confirmation. The 54-slot
 * menus put listings in slots 0-44 and controls in the bottom row 45-53. encodeAhData and
 * decodeAhData convert the browsing state to and from that string.
 */
package com.github.evlavex.gui;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionListing;
import com.github.evlavex.auction.AuctionManager;
import com.github.evlavex.auction.AuctionSort;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemBuilder;
import com.github.evlavex.util.ItemSerializer;
import com.github.evlavex.util.MoneyFormatter;
import com.github.evlavex.util.TimeUtil;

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

public class AuctionGUI {

    private final EvlaVexPlugin plugin;
    /**
     * Shared static stacks are placed into every menu built here, so changing them changes all of
     * them.
     */
    private static final ItemStack FILLER = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
    private static final ItemStack CLOSE = new ItemBuilder(Material.BARRIER).name("&c✕ Close").build();

    public AuctionGUI(EvlaVexPlugin plugin) { this.plugin = plugin; }

    /** Main AH: 45 listing slots (0-44), bottom row 45-53 */
    public void openMainMenu(Player player, List<AuctionListing> listings, int page) {
        openMainMenu(player, listings, page, AuctionSort.NEWEST, null, false);
    }

    public void openMainMenu(Player player, List<AuctionListing> listings, int page, AuctionSort sort, String query, boolean isSearch) {
        int usableSlots = 45;
        // Ceiling division with a floor of one page. For example, 100 listings give ceil(100/45) =
        // 3 pages, and an empty list still gives 1 page.
        int totalPages = Math.max(1, (int) Math.ceil((double) listings.size() / usableSlots));
        if (page < 0) page = 0;
        // Clamping happens before the holder is built, so the stored page is always valid. For
        // example, asking for page 5 with 3 pages shows page index 2.
        if (page >= totalPages) page = totalPages - 1;

        GUIHolder.GUIType type = isSearch ? GUIHolder.GUIType.AH_SEARCH : GUIHolder.GUIType.AH_MAIN;
        // Clicks later rely on this payload to rebuild the same view with the same page, sort and
        // query.
        GUIHolder holder = new GUIHolder(type, encodeAhData(page, sort, query));

        String title = isSearch
                ? plugin.getMessageManager().getRaw("gui-title-ah-search").replace("%query%", query == null ? "" : query)
                : plugin.getMessageManager().getRaw("gui-title-ah");
        // The page counter shown is one-based. With 3 pages, index 2 appears as "(3/3)".
        if (totalPages > 1) title += " &8(" + (page + 1) + "/" + totalPages + ")";
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(title));

        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);
        // The arrows appear only when there is a page to move to. Otherwise the filler pane stays
        // in slots 45 and 53.
        if (page > 0) gui.setItem(45, new ItemBuilder(Material.ARROW).name("&e← Previous Page").build());
        if (page < totalPages - 1) gui.setItem(53, new ItemBuilder(Material.ARROW).name("&eNext Page →").build());
        gui.setItem(46, new ItemBuilder(Material.COMPARATOR).name("&bSort: &f" + sortLabel(sort)).lore("&7Click to change.").build());
        gui.setItem(47, new ItemBuilder(Material.CHEST).name("&6My Listings").lore("&7View your active listings.").build());
        gui.setItem(48, new ItemBuilder(Material.ENDER_CHEST).name("&dExpired Items").lore("&7View expired/cancelled listings.").build());
        gui.setItem(49, new ItemBuilder(Material.HOPPER).name("&aCollect Items").lore("&7Collect purchased/returned items.").build());
        gui.setItem(50, new ItemBuilder(Material.OAK_SIGN).name("&bSearch").lore("&7Use a sign to search.").build());
        gui.setItem(51, CLOSE);

        // Show balance
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        gui.setItem(52, new ItemBuilder(Material.GOLD_INGOT).name("&6Balance: &a" + plugin.getMoneyFormatter().format(balance)).build());

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        int start = page * usableSlots;
        // A worked case: page 2 of 100 listings gives start 90 and end min(135, 100) = 100. Ten
        // items fill slots 0-9.
        int end = Math.min(start + usableSlots, listings.size());
        for (int i = start; i < end; i++) {
            ItemStack d = buildDisplay(listings.get(i), fmt);
            // If a listing's item cannot be restored, its slot stays empty, so slot s still
            // matches list index start + s.
            if (d != null) gui.setItem(i - start, d);
        }
        player.openInventory(gui);
    }

    public static String encodeAhData(int page, AuctionSort sort, String query) {
        // The query is Base64-URL encoded, whose alphabet has no '|', so a query with pipes cannot
        // break the three-field split. A null query becomes an empty third field, for example
        // "2|LOWEST_PRICE|".
        String q = query == null ? "" : Base64.getUrlEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));
        return page + "|" + sort.name() + "|" + q;
    }

    public static AhData decodeAhData(String data) {
        if (data == null || data.isEmpty()) return new AhData(0, AuctionSort.NEWEST, "");
        // The limit of -1 keeps trailing empty strings, so an empty query field still counts as
        // the third part.
        String[] parts = data.split("\\|", -1);
        int page = 0;
        AuctionSort sort = AuctionSort.NEWEST;
        String query = "";
        // Each field falls back to its own default on bad input, so one corrupt field does not
        // reset the others. The page is not clamped here; openMainMenu clamps it when the menu is
        // rebuilt.
        if (parts.length > 0) {
            try { page = Integer.parseInt(parts[0]); } catch (NumberFormatException ignored) {}
        }
        if (parts.length > 1) {
            try { sort = AuctionSort.valueOf(parts[1]); } catch (IllegalArgumentException ignored) {}
        }
        if (parts.length > 2 && !parts[2].isEmpty()) {
            try { query = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) {}
        }
        return new AhData(page, sort, query);
    }

    private static String sortLabel(AuctionSort sort) {
        // With no default branch, this switch expression must cover every AuctionSort constant.
        // Adding a constant requires a label here.
        return switch (sort) {
            case NEWEST -> "Newest";
            case LOWEST_PRICE -> "Lowest Price";
            case HIGHEST_PRICE -> "Highest Price";
        };
    }

    /** My listings view */
    public void openSellingMenu(Player player, List<AuctionListing> listings, int page) {
        int usableSlots = 45;
        int totalPages = Math.max(1, (int) Math.ceil((double) listings.size() / usableSlots));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        // The page stored here has already been clamped to the valid range.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.AH_SELLING, "selling:" + page);
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.getMessageManager().getRaw("gui-title-ah-selling")));
        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);
        gui.setItem(45, new ItemBuilder(Material.ARROW).name("&c← Back").build());
        gui.setItem(53, CLOSE);

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        int start = page * usableSlots;
        int end = Math.min(start + usableSlots, listings.size());
        for (int i = start; i < end; i++) {
            ItemStack d = buildDisplay(listings.get(i), fmt);
            if (d != null) {
                ItemMeta m = d.getItemMeta();
                // buildDisplay has already set lore whenever the item has meta, so the cancel hint
                // is appended after its purchase details. The "Click to purchase" line from
                // buildDisplay remains above it.
                if (m != null && m.lore() != null) {
                    List<Component> l = new ArrayList<>(m.lore());
                    l.add(ColorUtil.colorize(""));
                    l.add(ColorUtil.colorize("&cClick to cancel this listing."));
                    m.lore(l);
                    d.setItemMeta(m);
                }
                gui.setItem(i - start, d);
            }
        }
        player.openInventory(gui);
    }

    /** Expired listings view */
    public void openExpiredMenu(Player player, List<AuctionListing> listings, int page) {
        int usableSlots = 45;
        int totalPages = Math.max(1, (int) Math.ceil((double) listings.size() / usableSlots));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.AH_EXPIRED, "expired:" + page);
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.getMessageManager().getRaw("gui-title-ah-expired")));
        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);
        gui.setItem(45, new ItemBuilder(Material.ARROW).name("&c← Back").build());
        gui.setItem(53, CLOSE);

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        int start = page * usableSlots;
        int end = Math.min(start + usableSlots, listings.size());
        for (int i = start; i < end; i++) {
            AuctionListing listing = listings.get(i);
            ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
            // A skipped item leaves its slot empty, which keeps slot positions aligned with list
            // indices.
            if (item == null) continue;

            // The lore is built on a clone and replaces the item's own lore entirely. It shows the
            // status, price and ID instead of the seller and expiry.
            ItemStack display = item.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore = new ArrayList<>();
                lore.add(ColorUtil.colorize("&7Status: &c" + listing.getStatus().name()));
                lore.add(ColorUtil.colorize("&7Price: &a" + fmt.format(listing.getPrice())));
                lore.add(ColorUtil.colorize("&7ID: &8#" + listing.getId()));
                lore.add(ColorUtil.colorize(""));
                lore.add(ColorUtil.colorize("&aClick to collect this item."));
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(i - start, display);
        }
        player.openInventory(gui);
    }

    /** Collect items view — shows expired listings + collect items */
    public void openCollectMenu(Player player, List<AuctionListing> expired, List<DatabaseManager.CollectEntry> entries, int page) {
        // This menu has no paging. The page only goes into the holder payload, and anything past
        // 45 slots is not shown.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.AH_COLLECT, "collect:" + page);
        Inventory gui = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.getMessageManager().getRaw("gui-title-ah-collect")));
        for (int i = 45; i < 54; i++) gui.setItem(i, FILLER);
        gui.setItem(45, new ItemBuilder(Material.ARROW).name("&c← Back").build());
        gui.setItem(53, CLOSE);

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        // Slots here are packed one after another rather than tied to list indices. Items that
        // fail to restore take no slot, so each display carries its "Type:" and "ID:" lore lines
        // to identify it.
        int slot = 0;

        // Show expired listings first
        for (AuctionListing l : expired) {
            if (slot >= 45) break;
            ItemStack item = ItemSerializer.fromBase64(l.getItemData());
            if (item == null) continue;
            ItemStack d = item.clone();
            ItemMeta m = d.getItemMeta();
            if (m != null) {
                List<Component> lore = new ArrayList<>();
                lore.add(ColorUtil.colorize("&7Status: &c" + l.getStatus().name()));
                lore.add(ColorUtil.colorize("&7ID: &8#" + l.getId()));
                lore.add(ColorUtil.colorize("&8Type: listing"));
                lore.add(ColorUtil.colorize(""));
                lore.add(ColorUtil.colorize("&aClick to collect."));
                m.lore(lore);
                d.setItemMeta(m);
            }
            gui.setItem(slot++, d);
        }

        // Show pending collect entries
        for (DatabaseManager.CollectEntry e : entries) {
            if (slot >= 45) break;
            // One entry can take two slots: a gold ingot when it has money, then its item if it
            // has item data.
            if (e.money() > 0.0) {
                gui.setItem(slot++, new ItemBuilder(Material.GOLD_INGOT).name("&6Collect Money")
                        .lore("&7Amount: &a" + fmt.format(e.money()), "&7Reason: &f" + e.reason(),
                                "&8Type: money", "&8ID: " + e.id(),
                                "", "&aClick to collect.").build());
            }
            if (e.itemData() != null && !e.itemData().isEmpty()) {
                ItemStack item = ItemSerializer.fromBase64(e.itemData());
                // The bound is checked again because the money ingot may have just taken slot 44.
                if (item != null && slot < 45) {
                    ItemStack d = item.clone();
                    ItemMeta m = d.getItemMeta();
                    if (m != null) {
                        List<Component> lore = new ArrayList<>();
                        lore.add(ColorUtil.colorize("&7Reason: &f" + e.reason()));
                        lore.add(ColorUtil.colorize("&8Type: collect-item"));
                        lore.add(ColorUtil.colorize("&8ID: " + e.id()));
                        lore.add(ColorUtil.colorize(""));
                        lore.add(ColorUtil.colorize("&aClick to collect."));
                        m.lore(lore);
                        d.setItemMeta(m);
                    }
                    gui.setItem(slot++, d);
                }
            }
        }

        if (slot == 0) {
            // Slot 22 is the middle of the five listing rows, at row 2, column 4.
            gui.setItem(22, new ItemBuilder(Material.PAPER).name("&7Nothing to collect.").build());
        }
        player.openInventory(gui);
    }

    /** Confirm purchase */
    public void openConfirmPurchase(Player player, AuctionListing listing) {
        // The holder payload is the listing ID alone, so a confirm click can look up the listing
        // again.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.AH_CONFIRM, String.valueOf(listing.getId()));
        Inventory gui = Bukkit.createInventory(holder, 27, ColorUtil.colorize(plugin.getMessageManager().getRaw("gui-title-ah-confirm")));
        ItemStack filler = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
        for (int i = 0; i < 27; i++) gui.setItem(i, filler);

        MoneyFormatter fmt = plugin.getMoneyFormatter();
        ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
        String name = item != null ? AuctionManager.getItemDisplayName(item) : "Unknown";

        // A new stack is built from only the material and amount, so the item's own name,
        // enchantments and other meta are not shown. The name comes from getItemDisplayName
        // instead. A listing that cannot be restored shows as a single barrier named "Unknown".
        gui.setItem(13, new ItemBuilder(item != null ? item.getType() : Material.BARRIER, item != null ? item.getAmount() : 1)
                .name("&f" + name)
                .lore("&7Seller: &f" + listing.getSellerName(), "&7Price: &a" + fmt.format(listing.getPrice()),
                        "&7Expires in: &f" + TimeUtil.formatExpiresIn(listing.getExpiresAt()),
                        "&7ID: &8#" + listing.getId()).build());
        gui.setItem(11, new ItemBuilder(Material.LIME_STAINED_GLASS_PANE).name("&a&lCONFIRM PURCHASE").build());
        gui.setItem(15, new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name("&c&lCANCEL").build());
        player.openInventory(gui);
    }

    private ItemStack buildDisplay(AuctionListing listing, MoneyFormatter fmt) {
        ItemStack item = ItemSerializer.fromBase64(listing.getItemData());
        // Returns null when the stored item cannot be restored, and every caller skips that
        // listing. If the item has no meta, it returns a plain copy with no price lore.
        if (item == null) return null;
        // Cloning keeps the restored item unchanged while its display copy gets the price lore.
        ItemStack display = item.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        List<Component> lore = new ArrayList<>();
        lore.add(ColorUtil.colorize(""));
        lore.add(ColorUtil.colorize("&7Seller: &f" + listing.getSellerName()));
        lore.add(ColorUtil.colorize("&7Price: &a" + fmt.format(listing.getPrice())));
        lore.add(ColorUtil.colorize("&7Expires in: &f" + TimeUtil.formatExpiresIn(listing.getExpiresAt())));
        lore.add(ColorUtil.colorize("&7ID: &8#" + listing.getId()));
        lore.add(ColorUtil.colorize(""));
        lore.add(ColorUtil.colorize("&eClick to purchase"));
        meta.lore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * The decoded form of the browsing payload that encodeAhData writes.
     */
    public record AhData(int page, AuctionSort sort, String query) {}
}
