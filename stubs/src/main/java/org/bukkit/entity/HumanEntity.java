// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {
    PlayerInventory getInventory();
    /** Closes the open inventory first (InventoryCloseEvent), then shows this one. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    /** The open view, or a view of the player's own inventory when nothing is open. */
    InventoryView getOpenInventory();
    /** Never null: an AIR stack when the cursor is empty. */
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
}
