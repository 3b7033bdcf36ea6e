// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory;

/** A player's 36 slots; slots 0-8 are the hotbar. */
public interface PlayerInventory extends Inventory {

    /** Never null: an air stack when the held slot is empty, otherwise the stored stack itself. */
    ItemStack getItemInMainHand();

    /** Null empties the held slot. */
    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
