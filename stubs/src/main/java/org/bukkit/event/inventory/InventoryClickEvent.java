// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open view; the server moves items afterwards only when it was not cancelled. */
public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final Inventory clicked;
    private final int slot;
    private final ItemStack current;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.clicked = view.getInventory(rawSlot);
        this.slot = clicked == null ? rawSlot : view.convertSlot(rawSlot);
        this.current = clicked == null ? null : clicked.getItem(slot);
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    /** Null for a click outside the window. */
    public Inventory getClickedInventory() { return clicked; }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    /** Null when the slot is empty. */
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return view.getCursor(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
