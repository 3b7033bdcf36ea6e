/*
 * Holds the shop's categories and their items in memory, reading them from shops.yml in the plugin
 * data folder and writing them back on request. The constructor calls reload, which copies the
 * bundled default file when none exists and then fills two insertion-ordered maps keyed by
 * category id. The add, update and remove methods change only these maps, so nothing reaches disk
 * until save rebuilds the whole YAML from them. Items are found by id for lookups and by slot for
 * edits.
 */
package com.github.evlavex.shop;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.util.ItemSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class ShopManager {

    private final EvlaVexPlugin plugin;
    private final File shopsFile;
    /**
     * Holds the most recently loaded or successfully written YAML; reload and save each replace
     * it.
     */
    private YamlConfiguration config;

    /**
     * A LinkedHashMap keeps categories in file order, so save writes them back in the order they
     * were loaded or added.
     */
    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    /**
     * Every loaded or added category gets a list here, possibly empty, so lookups by a known id
     * find a list rather than null.
     */
    private final Map<String, List<ShopItem>> categoryItems = new LinkedHashMap<>(); // categoryId -> items

    public ShopManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
        this.shopsFile = new File(plugin.getDataFolder(), "shops.yml");
        // Loading in the constructor means the maps are filled as soon as the manager exists.
        reload();
    }

    // --- Save ---

    public void save() {
        try {
            // Building a fresh configuration, not editing the loaded one, makes sure removed
            // categories and items are not written again.
            YamlConfiguration saveConfig = new YamlConfiguration();

            for (String catId : categories.keySet()) {
                ConfigurationSection catSection = saveConfig.createSection("categories." + catId);
                ShopCategory cat = categories.get(catId);

                catSection.set("title", cat.getTitle());
                // The icon is stored by enum name, and parseMaterial turns it back into a Material
                // on load.
                catSection.set("icon", cat.getIcon().name());
                catSection.set("size", cat.getSize());
                catSection.set("slot", cat.getSlot());
                catSection.set("permission", cat.getPermission());

                // A category with no item list still gets an empty items section.
                List<ShopItem> items = categoryItems.getOrDefault(catId, List.of());
                ConfigurationSection itemsSection = catSection.createSection("items");
                for (ShopItem item : items) {
                    ConfigurationSection isec = itemsSection.createSection(item.getId());
                    isec.set("material", item.getMaterial().name());
                    // item-data is written only when present; on load a missing key means the
                    // plain material is used.
                    if (item.getItemData() != null) {
                        isec.set("item-data", item.getItemData());
                    }
                    isec.set("slot", item.getSlot());
                    isec.set("buy-price", item.getBuyPrice());
                    isec.set("sell-price", item.getSellPrice());
                }
            }

            saveConfig.save(shopsFile);
            // The cached config is replaced only after the file write succeeds.
            this.config = saveConfig;
            plugin.getLogger().info("Saved shop configuration to shops.yml");
        } catch (Exception e) {
            // Any failure is logged, and the in-memory maps stay as they were.
            plugin.getLogger().log(Level.SEVERE, "Failed to save shops.yml", e);
        }
    }

    // --- Load / Reload ---

    public void reload() {
        if (!shopsFile.exists()) {
            // Passing false makes saveResource skip the copy if the file already exists, so an
            // existing file is never overwritten with the bundled default.
            plugin.saveResource("shops.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(shopsFile);
        loadCategories();
        plugin.getLogger().info("Loaded " + categories.size() + " shop categories.");
    }

    private void loadCategories() {
        // Both maps are cleared first so that entries deleted from the file do not survive a
        // reload.
        categories.clear();
        categoryItems.clear();

        ConfigurationSection catsSection = config.getConfigurationSection("categories");
        // Without a categories section, both maps stay empty.
        if (catsSection == null) return;

        for (String catId : catsSection.getKeys(false)) {
            ConfigurationSection catSection = catsSection.getConfigurationSection(catId);
            if (catSection == null) continue;

            // The defaults are a title of "&f" plus the id, a CHEST icon, size 54, slot -1 and no
            // permission.
            String title = catSection.getString("title", "&f" + catId);
            Material icon = parseMaterial(catSection.getString("icon", "CHEST"));
            int size = catSection.getInt("size", 54);
            int slot = catSection.getInt("slot", -1);
            String permission = catSection.getString("permission", null);

            ShopCategory category = new ShopCategory(catId, title, icon, slot, size, permission);
            categories.put(catId, category);

            List<ShopItem> items = new ArrayList<>();
            ConfigurationSection itemsSection = catSection.getConfigurationSection("items");
            if (itemsSection != null) {
                for (String itemId : itemsSection.getKeys(false)) {
                    ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemId);
                    if (itemSection == null) continue;

                    try {
                        String itemData = itemSection.getString("item-data", null);
                        Material material = parseMaterial(itemSection.getString("material", "STONE"));
                        // When serialized item data decodes, its type overrides the material key,
                        // so the stored stack is the source of truth.
                        if (itemData != null && !itemData.isEmpty()) {
                            ItemStack loaded = ItemSerializer.fromBase64(itemData);
                            if (loaded != null) {
                                material = loaded.getType();
                            }
                        }
                        int itemSlot = itemSection.getInt("slot", -1);
                        // A missing price loads as -1.
                        double buyPrice = itemSection.getDouble("buy-price", -1);
                        double sellPrice = itemSection.getDouble("sell-price", -1);

                        ShopItem item = new ShopItem(itemId, material, itemSlot, buyPrice, sellPrice, catId);
                        if (itemData != null && !itemData.isEmpty()) {
                            item.setItemData(itemData);
                        }
                        items.add(item);
                    } catch (Exception e) {
                        // A failing item is logged and skipped, and the rest of the category still
                        // loads.
                        plugin.getLogger().log(Level.WARNING, "Failed to load shop item: " + catId + "." + itemId, e);
                    }
                }
            }
            // The list is stored even when empty, matching the guarantee that each category has a
            // list.
            categoryItems.put(catId, items);
        }
    }

    // --- Getters ---

    public Map<String, ShopCategory> getCategories() {
        // This is a read-only view of the live map, not a copy, so it reflects later changes.
        return Collections.unmodifiableMap(categories);
    }

    public ShopCategory getCategory(String id) {
        return categories.get(id);
    }

    public List<ShopItem> getItems(String categoryId) {
        // This returns the stored list itself, not a copy; an unknown id gets an immutable empty
        // list.
        return categoryItems.getOrDefault(categoryId, Collections.emptyList());
    }

    public List<ShopItem> getAllItems() {
        // This builds a new snapshot list with items in category order, then within each category
        // in list order.
        List<ShopItem> all = new ArrayList<>();
        for (List<ShopItem> items : categoryItems.values()) {
            all.addAll(items);
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * A linear scan that returns the first item with a matching id, or null for an unknown
     * category or id.
     */
    public ShopItem getItem(String categoryId, String itemId) {
        List<ShopItem> items = categoryItems.get(categoryId);
        if (items == null) return null;
        for (ShopItem item : items) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public ShopItem getItemBySlot(String categoryId, int slot) {
        List<ShopItem> items = categoryItems.get(categoryId);
        if (items == null) return null;
        for (ShopItem item : items) {
            // Returns the first match; addOrUpdateItem keeps at most one item per slot.
            if (item.getSlot() == slot) return item;
        }
        return null;
    }

    /**
     * Add an item to a category at a specific slot.
     */
    public void addOrUpdateItem(String categoryId, int slot, ItemStack itemStack, double buyPrice, double sellPrice) {
        // A null or AIR stack is ignored, leaving the category unchanged.
        if (itemStack == null || itemStack.getType() == Material.AIR) return;

        // A list is created for an unknown category id, even though no ShopCategory entry is added
        // here.
        List<ShopItem> items = categoryItems.computeIfAbsent(categoryId, k -> new ArrayList<>());

        // Remove existing item in this slot
        items.removeIf(i -> i.getSlot() == slot);

        // The id comes from the slot, e.g. slot 13 gives "item_13", so replacing the item in a
        // slot reuses the same id.
        String id = "item_" + slot;
        ShopItem newItem = new ShopItem(id, itemStack.getType(), slot, buyPrice, sellPrice, categoryId);
        // The whole stack is serialized so its metadata survives, and loadCategories prefers this
        // data over the material.
        newItem.setItemData(ItemSerializer.toBase64(itemStack));

        // Capture display name
        String displayName = itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()
                ? itemStack.getItemMeta().getDisplayName()
                : itemStack.getType().name();
        newItem.setDisplayName(displayName);

        // Capture lore if present
        if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasLore()) {
            newItem.setLore(itemStack.getItemMeta().getLore());
        }

        // The new item is appended, so list order reflects insertion order, not slot order.
        items.add(newItem);
        categoryItems.put(categoryId, items);
    }

    /**
     * Add a new category.
     */
    public void addCategory(ShopCategory category) {
        // A category with the same id is replaced, but its existing item list is kept.
        categories.put(category.getId(), category);
        categoryItems.computeIfAbsent(category.getId(), k -> new ArrayList<>());
    }

    /**
     * Remove a category.
     */
    public void removeCategory(String categoryId) {
        categories.remove(categoryId);
        // The category's items are discarded along with it.
        categoryItems.remove(categoryId);
    }

    /**
     * Get the set of occupied slots in a category.
     */
    public java.util.Set<Integer> getOccupiedSlots(String categoryId) {
        java.util.Set<Integer> occupied = new java.util.HashSet<>();
        for (ShopItem item : getItems(categoryId)) {
            // Negative slots, such as the -1 load default, are not counted as occupied.
            if (item.getSlot() >= 0) {
                occupied.add(item.getSlot());
            }
        }
        return occupied;
    }

    /**
     * Get the next available category slot.
     */
    public int nextCategorySlot() {
        // Look for first empty slot in menu (0-53)
        java.util.Set<Integer> occupied = new java.util.HashSet<>();
        for (ShopCategory cat : categories.values()) {
            if (cat.getSlot() >= 0) {
                occupied.add(cat.getSlot());
            }
        }
        // This checks slots 0 to 53 (the 54 slots of a six-row menu) and returns the lowest free
        // one, or -1 when all are taken.
        for (int i = 0; i < 54; i++) {
            if (!occupied.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Remove an item from a category slot.
     */
    public void removeItemBySlot(String categoryId, int slot) {
        List<ShopItem> items = categoryItems.get(categoryId);
        if (items == null) return;
        // Every item at the slot is removed; an unknown category is a no-op.
        items.removeIf(i -> i.getSlot() == slot);
    }

    // --- Helper ---

    public List<ShopCategory> getSortedCategories() {
        List<ShopCategory> sorted = new ArrayList<>(categories.values());
        // Unset slots (-1) sort first, and because List.sort is stable, ties keep insertion order.
        sorted.sort(Comparator.comparingInt(ShopCategory::getSlot));
        return sorted;
    }

    /**
     * Matching is case-insensitive, e.g. "diamond" gives DIAMOND; a null or unknown name falls
     * back to STONE.
     */
    private Material parseMaterial(String name) {
        if (name == null) return Material.STONE;
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Material.STONE;
        }
    }
}
