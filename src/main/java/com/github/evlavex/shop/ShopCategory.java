package com.github.evlavex.shop;

import org.bukkit.Material;

/**
 * One category of the server shop as read from shops.yml. Immutable; the shop editor replaces a
 * category through ShopManager.addCategory rather than changing it in place.
 */
public class ShopCategory {

    private final String id;
    private final String title;
    private final Material icon;
    private final int slot;
    private final int size;
    private final String permission;

    public ShopCategory(String id, String title, Material icon, int slot, int size, String permission) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.slot = slot;
        this.size = size;
        this.permission = permission;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public Material getIcon() { return icon; }
    public int getSlot() { return slot; }
    public int getSize() { return size; }
    public String getPermission() { return permission; }

    /**
     * A blank permission in shops.yml counts as none, so such a category stays visible to everyone
     * instead of being checked against an empty node.
     */
    public boolean hasPermission() {
        return permission != null && !permission.isBlank();
    }
}
