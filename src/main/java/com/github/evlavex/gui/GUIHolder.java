/*
 * Marks custom inventories with a GUIType and an optional string payload, so a menu can be
 * identified from its holder. AuctionGUI passes one to each inventory it creates, with the page,
 * sort, query or listing ID as the payload.
 */
package com.github.evlavex.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GUIHolder implements InventoryHolder {

    private final GUIType type;
    private final String data;

    public enum GUIType {
        SHOP_MAIN, SHOP_CATEGORY, SHOP_CONFIRM, SHOP_ADMIN, SHOP_ADMIN_EDIT,
        SHOP_SLOT_PICKER, SHOP_CATEGORY_PICKER, SHOP_CATEGORY_SLOT_PICKER,
        SELL_GUI,
        AH_MAIN, AH_SELLING, AH_EXPIRED, AH_COLLECT, AH_SEARCH, AH_CONFIRM,
        ORDER_MAIN, ORDER_MY, ORDER_CONFIRM,
        ORDER_SEARCH
    }

    /**
     * The single-argument form leaves the payload null, so readers of getData must handle null.
     */
    public GUIHolder(GUIType type) { this(type, null); }
    public GUIHolder(GUIType type, String data) { this.type = type; this.data = data; }
    public GUIType getType() { return type; }
    public String getData() { return data; }

    @Override
    public Inventory getInventory() { return null; }
}
