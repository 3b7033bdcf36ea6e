// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees while a menu is open: the menu on top and the player's own inventory below.
 * Raw slots count through the top inventory first, then continue into the bottom one.
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);
}
