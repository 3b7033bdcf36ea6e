package com.github.evlavex.listener;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.auction.AuctionManager;
import com.github.evlavex.auction.AuctionSort;
import com.github.evlavex.command.AuctionCommand;
import com.github.evlavex.command.OrderCommand;
import com.github.evlavex.config.ConfigManager;
import com.github.evlavex.economy.TransactionResult;
import com.github.evlavex.gui.AuctionGUI;
import com.github.evlavex.gui.GUIHolder;
import com.github.evlavex.gui.OrderGUI;
import com.github.evlavex.gui.ShopAdminGUI;
import com.github.evlavex.gui.ShopGUI;
import com.github.evlavex.order.OrderMatchMode;
import com.github.evlavex.order.OrderSort;
import com.github.evlavex.shop.ShopCategory;
import com.github.evlavex.shop.ShopItem;
import com.github.evlavex.shop.ShopManager;
import com.github.evlavex.storage.DatabaseManager;
import com.github.evlavex.util.ColorUtil;
import com.github.evlavex.util.ItemBuilder;
import com.github.evlavex.util.ItemSerializer;
import com.github.evlavex.util.NumberUtil;
import com.github.evlavex.worth.WorthManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles clicks in every plugin GUI. The view and its state come from the top inventory's
 * GUIHolder, so nothing about an open view is kept here.
 */
public class GUIListener implements Listener {

    private final EvlaVexPlugin plugin;
    private final ShopGUI shopGUI;
    private final ShopAdminGUI adminGUI;

    public GUIListener(EvlaVexPlugin plugin) {
        this.plugin = plugin;
        this.shopGUI = new ShopGUI(plugin);
        this.adminGUI = new ShopAdminGUI(plugin);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder holder) || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        boolean inTop = slot >= 0 && slot < top.getSize();

        if (holder.getType() == GUIHolder.GUIType.SELL_GUI) {
            // Only the control row is locked; slots 0-44 and the player's own inventory stay with
            // the game so items can be moved in and out.
            if (slot >= 45 && inTop) {
                event.setCancelled(true);
                handleSellControls(player, top, slot);
            } else {
                // The game applies the click after this event, so the total is read a tick later.
                Bukkit.getScheduler().runTask(plugin, () -> updateSellTotal(top));
            }
            return;
        }
        // An admin picks items up from their own inventory to place them in the editor. A
        // shift-click would move the stack into the editor, where no click could take it back.
        if (holder.getType() == GUIHolder.GUIType.SHOP_ADMIN_EDIT && !inTop && !event.isShiftClick()) return;

        event.setCancelled(true);
        if (!inTop) return;

        switch (holder.getType()) {
            case SHOP_MAIN -> handleShopMain(player, top, slot);
            case SHOP_CATEGORY -> handleShopCategory(player, holder, top, slot, event);
            case SHOP_CONFIRM -> handleShopConfirm(player, holder, slot);
            case SHOP_ADMIN -> handleShopAdmin(player, slot, event);
            case SHOP_CATEGORY_PICKER -> handleCategoryPicker(player, top, slot);
            case SHOP_SLOT_PICKER -> handleSlotPicker(player, holder, top, slot);
            case SHOP_CATEGORY_SLOT_PICKER -> handleCategorySlotPicker(player, slot);
            case SHOP_ADMIN_EDIT -> handleCategoryEditor(player, holder, top, slot, event);
            case AH_MAIN, AH_SEARCH, AH_CONFIRM, AH_SELLING, AH_EXPIRED, AH_COLLECT ->
                    handleAuctionClick(player, holder, event);
            case ORDER_MAIN, ORDER_SEARCH, ORDER_MY, ORDER_CONFIRM -> handleOrderClick(player, holder, event);
            default -> { }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder holder)) return;
        boolean sellGui = holder.getType() == GUIHolder.GUIType.SELL_GUI;
        // The sell GUI only protects its control row; every other GUI protects all of its slots.
        int firstProtected = sellGui ? 45 : 0;
        for (int raw : event.getRawSlots()) {
            if (raw >= firstProtected && raw < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
        if (sellGui) Bukkit.getScheduler().runTask(plugin, () -> updateSellTotal(top));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Confirm and cancel empty slots 0-44 before they close the GUI, so this only returns
        // what a plain close left behind.
        if (event.getInventory().getHolder() instanceof GUIHolder holder
                && holder.getType() == GUIHolder.GUIType.SELL_GUI
                && event.getPlayer() instanceof Player player) {
            returnSellItems(player, event.getInventory());
        }
    }

    // ---------------- Shop ----------------

    private void handleShopMain(Player player, Inventory top, int slot) {
        int size = top.getSize();
        if (slot == size - 5) {
            playClick(player);
            player.closeInventory();
            return;
        }
        // The balance is drawn over the last slot, so a category placed there cannot be clicked.
        if (slot == size - 1) return;
        ShopCategory match = null;
        for (ShopCategory cat : plugin.getShopManager().getSortedCategories()) {
            // The last visible category at a slot is the one whose icon the menu shows there.
            if (cat.getSlot() == slot && (!cat.hasPermission() || player.hasPermission(cat.getPermission()))) {
                match = cat;
            }
        }
        if (match != null) {
            playClick(player);
            shopGUI.openCategory(player, match, 0);
        }
    }

    private void handleShopCategory(Player player, GUIHolder holder, Inventory top, int slot,
                                    InventoryClickEvent event) {
        // Read from the last ':' because the page is the final field.
        String data = holder.getData();
        int sep = data.lastIndexOf(':');
        ShopCategory category = plugin.getShopManager().getCategory(data.substring(0, sep));
        if (category == null) return;
        int page = Integer.parseInt(data.substring(sep + 1));
        int size = top.getSize();
        int usable = size - 9;
        List<ShopItem> items = plugin.getShopManager().getItems(category.getId());
        // The same page count as ShopGUI.openCategory, so the arrows match what is shown.
        int pages = Math.max(1, (int) Math.ceil((double) items.size() / usable));

        if (slot == size - 9) {
            playClick(player);
            shopGUI.openMainMenu(player);
        } else if (slot == size - 8 && page > 0) {
            playClick(player);
            shopGUI.openCategory(player, category, page - 1);
        } else if (slot == size - 2 && page < pages - 1) {
            playClick(player);
            shopGUI.openCategory(player, category, page + 1);
        } else if (slot == size - 5 && (player.hasPermission("simpleeconommy.shop.admin")
                || player.hasPermission("simpleeconommy.shop.edit"))) {
            playClick(player);
            shopGUI.openSlotPicker(player, category);
        } else if (slot < usable) {
            // One page places items at their own slots; several pages list them in order.
            int index = page * usable + slot;
            ShopItem item = pages == 1 ? plugin.getShopManager().getItemBySlot(category.getId(), slot)
                    : index < items.size() ? items.get(index) : null;
            if (item == null) return;
            if (event.isLeftClick()) {
                if (!item.canBuy() || !plugin.getConfigManager().isShopBuyAllowed()) {
                    refuse(player, "shop-cannot-buy");
                    return;
                }
                playClick(player);
                shopGUI.openConfirmGui(player, item, category.getId(), page, 1, true);
            } else if (event.isRightClick()) {
                if (!item.canSell() || !plugin.getConfigManager().isShopSellAllowed()) {
                    refuse(player, "shop-cannot-sell");
                    return;
                }
                playClick(player);
                shopGUI.openConfirmGui(player, item, category.getId(), page, 1, false);
            }
        }
    }

    private void handleShopConfirm(Player player, GUIHolder holder, int slot) {
        // "categoryId:itemId:page:amount:buy|sell" is read from the end, so a ':' inside a
        // category id taken from shops.yml does not shift the other fields.
        String[] p = holder.getData().split(":");
        int n = p.length;
        String categoryId = String.join(":", Arrays.copyOfRange(p, 0, n - 4));
        ShopCategory category = plugin.getShopManager().getCategory(categoryId);
        ShopItem item = plugin.getShopManager().getItem(categoryId, p[n - 4]);
        if (category == null || item == null) return;
        int page = Integer.parseInt(p[n - 3]);
        int amount = Integer.parseInt(p[n - 2]);
        boolean buy = p[n - 1].equals("buy");

        int delta = switch (slot) {
            case 9 -> -64;
            case 10 -> -32;
            case 11 -> -1;
            case 15 -> 1;
            case 16 -> 32;
            case 17 -> 64;
            default -> 0;
        };
        if (delta != 0) {
            playClick(player);
            // openConfirmGui raises anything below 1 back to 1.
            shopGUI.openConfirmGui(player, item, categoryId, page, amount + delta, buy);
        } else if (slot == 21) {
            // A refused deal keeps the confirm view open so the amount can be changed.
            if (buy ? buyItem(player, item, amount) : sellItem(player, item, amount)) {
                shopGUI.openCategory(player, category, page);
            }
        } else if (slot == 23) {
            playClick(player);
            shopGUI.openCategory(player, category, page);
        }
    }

    private boolean buyItem(Player player, ShopItem item, int amount) {
        // Checked again because prices or config may have changed since the confirm view opened.
        if (!item.canBuy() || !plugin.getConfigManager().isShopBuyAllowed()) {
            refuse(player, "shop-cannot-buy");
            return false;
        }
        ItemStack stack = item.getItemStack(amount);
        if (!fits(player.getInventory(), stack)) {
            refuse(player, "shop-inventory-full");
            return false;
        }
        double price = item.getBuyPrice() * amount;
        // EconomyManager rejects a zero amount, so a free item skips the payment.
        TransactionResult result = price > 0
                ? plugin.getEconomyManager().removeBalance(player.getUniqueId(), price)
                : TransactionResult.success(0);
        if (!result.success()) {
            refuse(player, result.messageKey());
            return false;
        }
        player.getInventory().addItem(stack);
        player.sendMessage(plugin.getMessageManager().get("shop-bought", "%amount%", String.valueOf(amount),
                "%item%", item.getDisplayName(), "%price%", plugin.getMoneyFormatter().format(price)));
        playSuccess(player);
        return true;
    }

    private boolean sellItem(Player player, ShopItem item, int amount) {
        if (!item.canSell() || !plugin.getConfigManager().isShopSellAllowed()) {
            refuse(player, "shop-cannot-sell");
            return false;
        }
        ItemStack stack = item.getItemStack(amount);
        if (!player.getInventory().containsAtLeast(stack, amount)) {
            refuse(player, "shop-not-enough-items");
            return false;
        }
        double price = item.getSellPrice() * amount;
        // Paid before the items are taken, so a refused payment leaves the inventory untouched.
        TransactionResult result = price > 0
                ? plugin.getEconomyManager().addBalance(player.getUniqueId(), price)
                : TransactionResult.success(0);
        if (!result.success()) {
            refuse(player, result.messageKey());
            return false;
        }
        player.getInventory().removeItem(stack);
        player.sendMessage(plugin.getMessageManager().get("shop-sold", "%amount%", String.valueOf(amount),
                "%item%", item.getDisplayName(), "%price%", plugin.getMoneyFormatter().format(price)));
        playSuccess(player);
        return true;
    }

    /**
     * Counts free room in the 36 storage slots, the ones addItem fills, so a purchase is paid or a
     * collect entry or listing marked only when all of it can be delivered.
     */
    public static boolean fits(PlayerInventory inventory, ItemStack stack) {
        int max = stack.getMaxStackSize();
        int room = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack current = inventory.getItem(i);
            if (current == null || current.getType().isAir()) {
                room += max;
            } else if (current.isSimilar(stack)) {
                room += Math.max(0, max - current.getAmount());
            }
        }
        return room >= stack.getAmount();
    }

    // ---------------- Sell GUI ----------------

    private void handleSellControls(Player player, Inventory top, int slot) {
        if (slot == 48) {
            List<Integer> valued = new ArrayList<>();
            double total = sellValue(top, valued);
            if (valued.isEmpty()) {
                refuse(player, "sell-gui-empty");
            } else {
                // EconomyManager rejects a zero amount, so stacks worth nothing are taken unpaid.
                TransactionResult result = total > 0
                        ? plugin.getEconomyManager().addBalance(player.getUniqueId(), total)
                        : TransactionResult.success(0);
                if (!result.success()) {
                    refuse(player, result.messageKey());
                } else {
                    // Sold stacks are cleared so only the unsold rest is given back below.
                    for (int i : valued) top.setItem(i, null);
                    player.sendMessage(plugin.getMessageManager().get("sell-gui-confirm",
                            "%price%", plugin.getMoneyFormatter().format(total)));
                    playSuccess(player);
                }
            }
            returnSellItems(player, top);
            player.closeInventory();
        } else if (slot == 50) {
            playClick(player);
            returnSellItems(player, top);
            player.closeInventory();
        }
    }

    /**
     * Sums WorthManager value x amount over slots 0-44 and collects the slots of stacks that have
     * a value.
     */
    private double sellValue(Inventory top, List<Integer> valued) {
        WorthManager worth = plugin.getWorthManager();
        double total = 0;
        for (int i = 0; i < 45; i++) {
            ItemStack item = top.getItem(i);
            if (item != null && worth.hasValue(item.getType())) {
                total += worth.getValue(item.getType()) * item.getAmount();
                valued.add(i);
            }
        }
        return total;
    }

    private void updateSellTotal(Inventory top) {
        double total = sellValue(top, new ArrayList<>());
        top.setItem(49, new ItemBuilder(Material.PAPER)
                .name("&7Total Value: &a" + plugin.getMoneyFormatter().format(total))
                .lore("&7Place items above to see the total value.")
                .build());
    }

    /**
     * Empties slots 0-44 into the player's inventory. Each slot is cleared as it is given back, so
     * a later close finds nothing to return twice.
     */
    private void returnSellItems(Player player, Inventory top) {
        for (int i = 0; i < 45; i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType().isAir()) continue;
            top.setItem(i, null);
            giveOrDrop(player, item);
        }
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // What no longer fits drops at the player's feet rather than being lost.
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    // ---------------- Shop editor ----------------

    private void handleShopAdmin(Player player, int slot, InventoryClickEvent event) {
        ShopManager shops = plugin.getShopManager();
        if (slot == 1 || slot == 3) {
            if (slot == 1) shops.save(); else shops.reload();
            playClick(player);
            adminGUI.openMainAdminMenu(player);
        } else if (slot == 5) {
            playClick(player);
            shopGUI.openCategoryPicker(player);
        } else if (slot == 7) {
            playClick(player);
            shopGUI.openCategorySlotPicker(player);
        } else if (slot >= 9 && slot < 45) {
            // The menu lists items in getAllItems order from slot 9 on.
            List<ShopItem> items = shops.getAllItems();
            if (slot - 9 >= items.size()) return;
            ShopItem item = items.get(slot - 9);
            if (event.getClick() == ClickType.MIDDLE) {
                playClick(player);
                promptPrices(player, item.getSellPrice(), (buy, sell) -> {
                    shops.addOrUpdateItem(item.getCategoryId(), item.getSlot(), item.getItemStack(), buy, sell);
                    adminGUI.openMainAdminMenu(player);
                });
            } else if (event.isShiftClick()) {
                shops.removeItemBySlot(item.getCategoryId(), item.getSlot());
                shops.save();
                playClick(player);
                adminGUI.openMainAdminMenu(player);
            }
        } else if (slot >= 45) {
            // The category row follows getSortedCategories order from slot 45 on.
            List<ShopCategory> categories = shops.getSortedCategories();
            if (slot - 45 >= categories.size()) return;
            ShopCategory category = categories.get(slot - 45);
            playClick(player);
            if (event.isShiftClick()) {
                shops.removeCategory(category.getId());
                shops.save();
                adminGUI.openMainAdminMenu(player);
            } else {
                adminGUI.openCategoryEditor(player, category);
            }
        }
    }

    private void handleCategoryPicker(Player player, Inventory top, int slot) {
        int size = top.getSize();
        if (slot == size - 9) {
            playClick(player);
            adminGUI.openMainAdminMenu(player);
            return;
        }
        // The same filter as ShopGUI.openCategoryPicker, so slot i is the i-th listed category.
        List<ShopCategory> listed = plugin.getShopManager().getSortedCategories().stream()
                .filter(c -> !c.hasPermission() || player.hasPermission(c.getPermission())
                        || player.hasPermission("simpleeconommy.shop.admin"))
                .toList();
        if (slot < size - 9 && slot < listed.size()) {
            playClick(player);
            shopGUI.openSlotPicker(player, listed.get(slot));
        }
    }

    private void handleSlotPicker(Player player, GUIHolder holder, Inventory top, int slot) {
        int size = top.getSize();
        ShopManager shops = plugin.getShopManager();
        ShopCategory category = shops.getCategory(holder.getData());
        if (slot == size - 9) {
            playClick(player);
            adminGUI.openMainAdminMenu(player);
        } else if (category != null && slot < size - 9 && shops.getItemBySlot(category.getId(), slot) == null) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) {
                refuse(player, "sell-no-item");
                return;
            }
            // Copied now, because the hand may hold something else by the time prices are typed.
            ItemStack copy = hand.clone();
            playClick(player);
            promptPrices(player, -1, (buy, sell) -> {
                shops.addOrUpdateItem(category.getId(), slot, copy, buy, sell);
                adminGUI.openCategoryEditor(player, category);
            });
        }
    }

    private void handleCategorySlotPicker(Player player, int slot) {
        ShopManager shops = plugin.getShopManager();
        if (shops.getSortedCategories().stream().anyMatch(c -> c.getSlot() == slot)) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        Material icon = hand.getType().isAir() ? Material.CHEST : hand.getType();
        playClick(player);
        plugin.getChatInputManager().open(player, "Enter the new category's id",
                "It names the category in shops.yml.", "", "", id -> {
                    shops.addCategory(new ShopCategory(id, "&f" + id, icon, slot, 54, null));
                    shops.save();
                    adminGUI.openMainAdminMenu(player);
                });
    }

    private void handleCategoryEditor(Player player, GUIHolder holder, Inventory top, int slot,
                                      InventoryClickEvent event) {
        int size = top.getSize();
        ShopManager shops = plugin.getShopManager();
        ShopCategory category = shops.getCategory(holder.getData());
        if (category == null) return;
        if (slot == size - 9) {
            playClick(player);
            adminGUI.openMainAdminMenu(player);
        } else if (slot == size - 1) {
            playClick(player);
            player.closeInventory();
        } else if (slot < size - 9) {
            ShopItem item = shops.getItemBySlot(category.getId(), slot);
            ItemStack cursor = event.getCursor();
            if (item == null && cursor != null && !cursor.getType().isAir()) {
                ItemStack placed = cursor.clone();
                shops.addOrUpdateItem(category.getId(), slot, placed, -1, -1);
                shops.save();
                // The shop keeps a copy; the cancelled click left the stack on the cursor, so it
                // goes back to the inventory before the editor is rebuilt.
                player.setItemOnCursor(null);
                giveOrDrop(player, placed);
                playClick(player);
                adminGUI.openCategoryEditor(player, category);
            } else if (item != null && event.isRightClick()) {
                playClick(player);
                promptPrices(player, item.getSellPrice(), (buy, sell) -> {
                    shops.addOrUpdateItem(category.getId(), slot, item.getItemStack(), buy, sell);
                    adminGUI.openCategoryEditor(player, category);
                });
            }
        }
    }

    /**
     * Asks for "buy [sell]" in chat. store receives the parsed prices; the change is then written
     * to shops.yml at once.
     */
    private void promptPrices(Player player, double keptSell, BiConsumer<Double, Double> store) {
        plugin.getChatInputManager().open(player, "Enter prices: buy [sell]",
                "Use k/m/b for large numbers, e.g. 100k or 100k 50k.",
                "-1 disables a side; one price sets buy only.", "", input -> {
                    double[] prices = parsePrices(input, keptSell);
                    if (prices == null) {
                        refuse(player, "invalid-amount");
                        return;
                    }
                    store.accept(prices[0], prices[1]);
                    plugin.getShopManager().save();
                });
    }

    /**
     * Returns {buy, sell}, or null when the input is not one or two prices. One word keeps
     * keptSell, and -1 is the only negative allowed because it disables that side.
     */
    private double[] parsePrices(String input, double keptSell) {
        String[] words = input.trim().split("\\s+");
        if (words[0].isEmpty() || words.length > 2) return null;
        double[] prices = {0, keptSell};
        for (int i = 0; i < words.length; i++) {
            try {
                prices[i] = NumberUtil.parseCompactDouble(words[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (prices[i] < 0 && prices[i] != -1) return null;
        }
        return prices;
    }

    // ---------------- Feedback ----------------

    private void refuse(Player player, String key, String... replacements) {
        player.sendMessage(plugin.getMessageManager().get(key, replacements));
        playError(player);
    }

    private void playClick(Player player) {
        ConfigManager c = plugin.getConfigManager();
        playSound(player, c.getClickSound(), c.getClickVolume(), c.getClickPitch());
    }

    private void playSuccess(Player player) {
        ConfigManager c = plugin.getConfigManager();
        playSound(player, c.getSuccessSound(), c.getSuccessVolume(), c.getSuccessPitch());
    }

    private void playError(Player player) {
        ConfigManager c = plugin.getConfigManager();
        playSound(player, c.getErrorSound(), c.getErrorVolume(), c.getErrorPitch());
    }

    private void playSound(Player player, String name, float volume, float pitch) {
        if (!plugin.getConfigManager().isSoundsEnabled()) return;
        try {
            player.playSound(player.getLocation(), Sound.valueOf(name), volume, pitch);
        } catch (IllegalArgumentException ignored) {
            // A sound name this server does not know is skipped rather than failing the click.
        }
    }

    /**
     * Clicks in the auction house views. Every storage call completes off the main thread, so each
     * result hops back with runTask before it opens a view or touches an inventory.
     */
    private void handleAuctionClick(Player player, GUIHolder holder, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Raw slots from the top inventory's size on are the player's own inventory, which none of
        // these views uses.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;
        ItemStack clicked = event.getCurrentItem();
        switch (holder.getType()) {
            case AH_MAIN, AH_SEARCH -> {
                AuctionGUI.AhData data = AuctionGUI.decodeAhData(holder.getData());
                boolean search = holder.getType() == GUIHolder.GUIType.AH_SEARCH;
                if (slot < 45) {
                    int id = readLoreId(clicked);
                    if (id <= 0) return;
                    plugin.getDatabase().getListing(id).thenAccept(listing -> Bukkit.getScheduler().runTask(plugin, () -> {
                        // The listing may have been bought, cancelled or expired since the page was built.
                        if (listing == null || !listing.isActive()) {
                            player.sendMessage(plugin.getMessageManager().get("ah-not-found", "%id%", String.valueOf(id)));
                        } else {
                            new AuctionGUI(plugin).openConfirmPurchase(player, listing);
                        }
                    }));
                    return;
                }
                switch (slot) {
                    case 45 -> { if (isPageArrow(clicked)) openAuctionView(player, data.page() - 1, data.sort(), data.query(), search); }
                    case 53 -> { if (isPageArrow(clicked)) openAuctionView(player, data.page() + 1, data.sort(), data.query(), search); }
                    case 46 -> openAuctionView(player, data.page(), data.sort().next(), data.query(), search);
                    // As /ah selling, /ah expired, /ah collect and /ah search, with their permissions.
                    case 47 -> openSellingView(player, 0);
                    case 48 -> { if (checkPermission(player, "simpleeconommy.ah.expired")) openExpiredView(player, 0); }
                    case 49 -> { if (checkPermission(player, "simpleeconommy.ah.collect")) openCollectView(player); }
                    case 50 -> { if (checkPermission(player, "simpleeconommy.ah.search")) promptAuctionSearch(player); }
                    case 51 -> player.closeInventory();
                    default -> {}
                }
            }
            case AH_CONFIRM -> {
                // The confirm view's data is just the listing id.
                int id = NumberUtil.parsePositiveInt(holder.getData());
                if (slot == 15) {
                    openAuctionView(player, 0, AuctionSort.NEWEST, null, false);
                } else if (slot == 11 && id > 0) {
                    player.closeInventory();
                    plugin.getAuctionManager().purchaseListing(player, id).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                        // SUCCESS sends its own messages once the purchase is paid, and FAILED only
                        // means a repeated click inside the purchase debounce.
                        switch (result) {
                            case NOT_FOUND -> player.sendMessage(plugin.getMessageManager().get("ah-not-found", "%id%", String.valueOf(id)));
                            case OWN_LISTING -> player.sendMessage(plugin.getMessageManager().get("ah-own-listing"));
                            case NOT_ENOUGH_MONEY -> player.sendMessage(plugin.getMessageManager().get("not-enough-money"));
                            case ALREADY_SOLD -> player.sendMessage(plugin.getMessageManager().get("ah-already-sold"));
                            default -> {}
                        }
                    }));
                }
            }
            case AH_SELLING, AH_EXPIRED, AH_COLLECT -> {
                if (slot == 45) openAuctionView(player, 0, AuctionSort.NEWEST, null, false);
                else if (slot == 53) player.closeInventory();
                else if (slot < 45) handleAuctionEntryClick(player, holder, clicked);
            }
            default -> {}
        }
    }

    /**
     * A listing or entry clicked in My Listings, Expired or Collect. The view reopens once the
     * action has gone through, so it shows the new state.
     */
    private void handleAuctionEntryClick(Player player, GUIHolder holder, ItemStack clicked) {
        int id = readLoreId(clicked);
        if (id <= 0) return;
        AuctionManager ah = plugin.getAuctionManager();
        int page = parseViewPage(holder.getData());
        if (holder.getType() == GUIHolder.GUIType.AH_SELLING) {
            ah.cancelListing(player, id).thenAccept(success -> Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.getMessageManager().get(success ? "ah-cancelled" : "ah-not-found", "%id%", String.valueOf(id)));
                openSellingView(player, page);
            }));
            return;
        }
        boolean expiredView = holder.getType() == GUIHolder.GUIType.AH_EXPIRED;
        // The expired view lists only listings and so writes no "Type:" line.
        String type = expiredView ? "listing" : readLoreField(clicked, "Type:");
        if (!"listing".equals(type) && !"money".equals(type) && !"collect-item".equals(type)) return;
        // collectListing and collectMoneyEntry check an entry only when they read it, so the view
        // closes at once: a second click on the stale view could otherwise hand the same thing out
        // twice before it is marked collected.
        player.closeInventory();
        Runnable reopen = () -> { if (expiredView) openExpiredView(player, page); else openCollectView(player); };
        if (type.equals("listing")) {
            // collectListing queues its delivery task before this future completes, so the reopen
            // reads the listing after it has been marked collected.
            ah.collectListing(player, id).thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, reopen));
            return;
        }
        // The amount and item are taken from storage, not from the clicked button.
        ah.getCollectEntries(player.getUniqueId()).thenAccept(entries -> {
            DatabaseManager.CollectEntry entry = entries.stream().filter(e -> e.id() == id).findFirst().orElse(null);
            if (entry == null) {
                Bukkit.getScheduler().runTask(plugin, reopen);
            } else if (type.equals("money")) {
                ah.collectMoneyEntry(player, id, entry.money()).thenRun(() -> Bukkit.getScheduler().runTask(plugin, reopen));
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> collectEntryItem(player, entry));
            }
        });
    }

    /**
     * Hands over a collect entry's item, only when all of it fits, and then reopens the collect view.
     * Runs on the main thread.
     */
    private void collectEntryItem(Player player, DatabaseManager.CollectEntry entry) {
        ItemStack item = ItemSerializer.fromBase64(entry.itemData());
        if (item == null) {
            openCollectView(player);
            return;
        }
        if (!fits(player.getInventory(), item)) {
            player.sendMessage(plugin.getMessageManager().get("shop-inventory-full"));
            openCollectView(player);
            return;
        }
        // The entry is marked first and the item given only when that succeeded, so an entry that
        // is already collected is never handed out again.
        plugin.getDatabase().markCollectEntryCollected(entry.id()).thenAccept(marked -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (marked) {
                // The room was checked before the database round trip; whatever no longer fits is
                // dropped at the player's feet rather than lost.
                giveOrDrop(player, item);
                player.sendMessage(plugin.getMessageManager().get("ah-collected-item", "%item%", AuctionManager.getItemDisplayName(item)));
            }
            openCollectView(player);
        }));
    }

    /**
     * Clicks in the order views. Results come back off the main thread, so views reopen only
     * through runTask.
     */
    private void handleOrderClick(Player player, GUIHolder holder, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;
        ItemStack clicked = event.getCurrentItem();
        switch (holder.getType()) {
            case ORDER_MAIN, ORDER_SEARCH -> {
                OrderGUI.OrderData data = OrderGUI.decodeOrderData(holder.getData());
                boolean search = holder.getType() == GUIHolder.GUIType.ORDER_SEARCH;
                if (slot < 45) {
                    int id = readLoreId(clicked);
                    if (id <= 0) return;
                    plugin.getOrderManager().fulfillOrder(player, id).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                        String key = switch (result) {
                            case SUCCESS -> "order-fulfilled";
                            case OWN_ORDER -> "order-own";
                            case NO_ITEMS -> "order-no-items";
                            default -> "order-not-found";
                        };
                        player.sendMessage(plugin.getMessageManager().get(key));
                        openOrderView(player, data.page(), data.sort(), data.query(), search);
                    }));
                    return;
                }
                switch (slot) {
                    case 45 -> { if (isPageArrow(clicked)) openOrderView(player, data.page() - 1, data.sort(), data.query(), search); }
                    case 53 -> { if (isPageArrow(clicked)) openOrderView(player, data.page() + 1, data.sort(), data.query(), search); }
                    case 46 -> openOrderView(player, data.page(), data.sort().next(), data.query(), search);
                    case 47 -> openMyOrdersView(player, 0);
                    case 48 -> { if (checkPermission(player, "simpleeconommy.order.create")) promptCreateOrder(player); }
                    case 49 -> {
                        OrderMatchMode mode = plugin.getOrderManager().getMatchMode(player.getUniqueId()).next();
                        plugin.getOrderManager().setMatchMode(player.getUniqueId(), mode);
                        player.sendMessage(plugin.getMessageManager().get("order-match-changed", "%mode%", mode.name()));
                    }
                    case 50 -> promptOrderSearch(player);
                    case 51 -> player.closeInventory();
                    default -> {}
                }
            }
            case ORDER_MY -> {
                if (slot == 45) openOrderView(player, 0, OrderSort.NEWEST, null, false);
                else if (slot == 53) player.closeInventory();
                else if ((slot == 48 || slot == 50) && isPageArrow(clicked)) openMyOrdersView(player, parseViewPage(holder.getData()) + (slot == 48 ? -1 : 1));
                else if (slot < 45) {
                    int id = readLoreId(clicked);
                    if (id <= 0) return;
                    int page = parseViewPage(holder.getData());
                    // cancelOrder refunds the money the order still reserves.
                    plugin.getOrderManager().cancelOrder(player, id).thenAccept(success -> Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(success
                                ? plugin.getMessageManager().get("order-cancelled", "%id%", String.valueOf(id))
                                : plugin.getMessageManager().get("order-not-found"));
                        openMyOrdersView(player, page);
                    }));
                }
            }
            default -> {}
        }
    }

    /**
     * Reads "price amount" from chat and creates an order for the held item, with the same result
     * codes and messages as /order create.
     */
    private void promptCreateOrder(Player player) {
        // The answer runs through /order create itself, so the checks and replies stay the same.
        plugin.getChatInputManager().open(player, "Create Order", "Hold the item, then enter the price each and the amount",
                "e.g. 5 10", "", input -> new OrderCommand(plugin).onCommand(player, plugin.getCommand("order"),
                        "order", ("create " + input).split("\\s+")));
    }

    private void promptAuctionSearch(Player player) {
        plugin.getChatInputManager().open(player, "Search", "Enter an item name or enchantment",
                "e.g. diamond sword, sharpness 5", "", query -> new AuctionCommand(plugin).onCommand(player,
                        plugin.getCommand("ah"), "ah", ("search " + query).split("\\s+")));
    }

    private void promptOrderSearch(Player player) {
        plugin.getChatInputManager().open(player, "Search", "Enter an item name or enchantment",
                "e.g. diamond sword, sharpness 5", "", query ->
                        plugin.getOrderManager().searchOrders(query, OrderSort.NEWEST).thenAccept(orders ->
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    if (orders.isEmpty()) {
                                        player.sendMessage(plugin.getMessageManager().get("order-search-no-results", "%query%", query));
                                    } else {
                                        new OrderGUI(plugin).openMainMenu(player, orders, 0, OrderSort.NEWEST, query, true);
                                    }
                                })));
    }

    /**
     * Fetches the list again and opens the main or search view with the given state. A page past
     * either end is clamped by the view.
     */
    private void openAuctionView(Player player, int page, AuctionSort sort, String query, boolean search) {
        (search ? plugin.getAuctionManager().searchListings(query, sort) : plugin.getAuctionManager().getActiveListings(sort))
                .thenAccept(listings -> Bukkit.getScheduler().runTask(plugin, () ->
                        new AuctionGUI(plugin).openMainMenu(player, listings, page, sort, search ? query : null, search)));
    }

    private void openSellingView(Player player, int page) {
        plugin.getAuctionManager().getPlayerListings(player.getUniqueId()).thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () -> new AuctionGUI(plugin).openSellingMenu(player, listings, page)));
    }

    private void openExpiredView(Player player, int page) {
        plugin.getAuctionManager().getExpiredListings(player.getUniqueId()).thenAccept(listings ->
                Bukkit.getScheduler().runTask(plugin, () -> new AuctionGUI(plugin).openExpiredMenu(player, listings, page)));
    }

    private void openCollectView(Player player) {
        AuctionManager ah = plugin.getAuctionManager();
        ah.getExpiredListings(player.getUniqueId()).thenAccept(expired ->
                ah.getCollectEntries(player.getUniqueId()).thenAccept(entries ->
                        Bukkit.getScheduler().runTask(plugin, () -> new AuctionGUI(plugin).openCollectMenu(player, expired, entries, 0))));
    }

    private void openOrderView(Player player, int page, OrderSort sort, String query, boolean search) {
        (search ? plugin.getOrderManager().searchOrders(query, sort) : plugin.getOrderManager().getActiveOrders(sort))
                .thenAccept(orders -> Bukkit.getScheduler().runTask(plugin, () ->
                        new OrderGUI(plugin).openMainMenu(player, orders, page, sort, search ? query : null, search)));
    }

    private void openMyOrdersView(Player player, int page) {
        plugin.getOrderManager().getPlayerOrders(player.getUniqueId()).thenAccept(orders ->
                Bukkit.getScheduler().runTask(plugin, () -> new OrderGUI(plugin).openMyOrders(player, orders, page)));
    }

    private boolean checkPermission(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        player.sendMessage(plugin.getMessageManager().get("no-permission"));
        return false;
    }

    /**
     * The list views show a page arrow only when a page exists in that direction; otherwise the
     * slot holds filler, which does nothing.
     */
    private static boolean isPageArrow(ItemStack item) {
        return item != null && item.getType() == Material.ARROW;
    }

    /**
     * The page from holder data such as "selling:2" or "2". Bad data gives page 0.
     */
    private static int parseViewPage(String data) {
        if (data == null) return 0;
        try {
            return Integer.parseInt(data.substring(data.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The text after label in the first lore line that starts with it, colour codes removed, or
     * null. The views write lines such as "&7ID: &8#12", "&8ID: 12" and "&8Type: money".
     */
    private static String readLoreField(ItemStack item, String label) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = meta == null ? null : meta.lore();
        if (lore == null) return null;
        for (Component line : lore) {
            String text = ColorUtil.legacyToString(line).replaceAll("(?i)&[0-9a-fk-orx]", "").trim();
            if (text.startsWith(label)) return text.substring(label.length()).trim();
        }
        return null;
    }

    /**
     * The id from the "ID:" lore line, with or without '#', or -1 when there is none.
     */
    private static int readLoreId(ItemStack item) {
        String value = readLoreField(item, "ID:");
        if (value == null) return -1;
        try {
            return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
