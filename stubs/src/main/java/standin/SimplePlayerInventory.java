// Stand-in for the Paper API: a player's own inventory.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 slots (0-8 hotbar, 9-35 storage); the held slot starts at 0. */
public class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {

    private int heldSlot;

    public SimplePlayerInventory(HumanEntity owner) {
        super(holderOf(owner), 36, Component.text("Inventory"));
    }

    // The owner is the holder when the entity type can hold inventories.
    private static InventoryHolder holderOf(HumanEntity owner) {
        return owner instanceof InventoryHolder holder ? holder : null;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Only hotbar slots 0-8 can be held. */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }
}
