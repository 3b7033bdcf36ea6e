// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of slots; an empty slot reads as null. */
public interface Inventory {

    int getSize();

    /** The stack stored in the slot itself, so changing it changes the inventory; null when empty. */
    ItemStack getItem(int index);

    /** Null or an air stack empties the slot. */
    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    InventoryHolder getHolder();

    /**
     * Tops up similar stacks first, then fills empty slots, never beyond a stack's maximum size.
     * Returns what did not fit, keyed by argument index. The arguments are left unchanged.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Takes away up to each argument's amount of similar stacks; returns what was not found. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    void clear();

    /** Index of the first empty slot, or -1 when full. */
    int firstEmpty();

    /** Whether stacks similar to the item add up to at least the amount. */
    boolean containsAtLeast(ItemStack item, int amount);
}
