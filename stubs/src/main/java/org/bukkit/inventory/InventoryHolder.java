// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory;

/** Whatever an inventory belongs to; plugins use their own holders to recognise their menus. */
public interface InventoryHolder {

    Inventory getInventory();
}
