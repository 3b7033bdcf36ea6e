package com.github.evlavex.shop;

import com.github.evlavex.util.ItemSerializer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One item of a shop category. A price of 0 or more enables that side of the trade and -1 turns
 * it off, as the shop editor's help text tells admins.
 */
public class ShopItem {

    private final String id;
    private final Material material;
    private final int slot;
    private final double buyPrice;
    private final double sellPrice;
    private final String categoryId;
    private String itemData;
    private String displayName;
    private List<String> lore = new ArrayList<>();

    public ShopItem(String id, Material material, int slot, double buyPrice, double sellPrice, String categoryId) {
        this.id = id;
        this.material = material;
        this.slot = slot;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.categoryId = categoryId;
    }

    public String getId() { return id; }
    public Material getMaterial() { return material; }
    public int getSlot() { return slot; }
    public double getBuyPrice() { return buyPrice; }
    public double getSellPrice() { return sellPrice; }
    public String getCategoryId() { return categoryId; }

    /** Base64 of the full item (name, enchantments, ...), or null for a plain material item. */
    public String getItemData() { return itemData; }
    public void setItemData(String itemData) { this.itemData = itemData; }

    public String getDisplayName() {
        // Items loaded from shops.yml never get a name set, so they show their material name.
        return displayName != null ? displayName : material.name();
    }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public List<String> getLore() { return lore; }

    public void setLore(List<String> lore) {
        // Copied so later changes to the caller's list (e.g. an item meta's lore) do not leak in.
        this.lore = lore != null ? new ArrayList<>(lore) : new ArrayList<>();
    }

    public boolean canBuy() { return buyPrice >= 0; }
    public boolean canSell() { return sellPrice >= 0; }

    /**
     * Returns a new stack on every call, so callers may change its amount or meta without touching
     * the shop. Item data that no longer decodes falls back to a plain stack of the material.
     */
    public ItemStack getItemStack() {
        ItemStack decoded = itemData != null ? ItemSerializer.fromBase64(itemData) : null;
        return decoded != null ? decoded : new ItemStack(material);
    }

    public ItemStack getItemStack(int amount) {
        ItemStack stack = getItemStack();
        stack.setAmount(amount);
        return stack;
    }
}
