// Stand-in for the Paper API: the inventory behind menus and players.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots holding ItemStack objects. setItem stores a copy, as the server copies into its own item
 * representation; getItem and getContents hand out the stored stacks themselves, so changing one
 * changes the inventory.
 */
public class SimpleInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    /** The size must be a multiple of 9 from 9 to 54, as for chest menus on the server. */
    public SimpleInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size must be a multiple of 9 between 9 and 54, got " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        // A stored stack whose amount a caller brought to zero counts as gone, as on the server.
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        boolean empty = item == null || item.getType().isAir() || item.getAmount() <= 0;
        slots[index] = empty ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.getAmount() < max && here.isSimilar(item)) {
                    int added = Math.min(remaining, max - here.getAmount());
                    here.setAmount(here.getAmount() + added);
                    remaining -= added;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> notFound = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(item)) {
                    int taken = Math.min(remaining, here.getAmount());
                    if (taken == here.getAmount()) {
                        slots[slot] = null;
                    } else {
                        here.setAmount(here.getAmount() - taken);
                    }
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                notFound.put(i, rest);
            }
        }
        return notFound;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack here = getItem(slot);
            if (here != null && here.isSimilar(item)) {
                found += here.getAmount();
            }
        }
        return found >= amount;
    }
}
