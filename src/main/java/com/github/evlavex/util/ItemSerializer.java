package com.github.evlavex.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns items into text for the database and shops.yml, and back. The bytes come from the
 * server's own item format, so meta, enchantments and amount all survive the round trip.
 */
public final class ItemSerializer {

    private ItemSerializer() {}

    /**
     * Returns null instead of throwing, so callers can treat an unstorable item as a refusal.
     */
    public static String toBase64(ItemStack item) {
        if (item == null) return null;
        try {
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for null, malformed Base64 or bytes the server cannot read, so one damaged row
     * is skipped rather than breaking a whole list.
     */
    public static ItemStack fromBase64(String data) {
        if (data == null) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
