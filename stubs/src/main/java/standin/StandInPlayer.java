// Stand-in for the Paper server: an online player, its open view and cursor.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player, InventoryHolder {

    /** Top inventory over the player's 36 slots; raw slots run through the top first. */
    final class View implements InventoryView {
        private final Inventory top;

        View(Inventory top) { this.top = top; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return inventory; }
        @Override public HumanEntity getPlayer() { return StandInPlayer.this; }
        @Override public ItemStack getCursor() { return getItemOnCursor(); }
        @Override public void setCursor(ItemStack item) { setItemOnCursor(item); }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0 || rawSlot >= top.getSize() + inventory.getSize()) return null;
            return rawSlot < top.getSize() ? top : inventory;
        }

        /**
         * Here bottom raw slots map straight onto player slots 0-35. On a server, the bottom raw
         * slots list storage slots 9-35 first and the hotbar last. For example, with a 27-slot
         * top, raw slot 27 gives slot 0 here but slot 9 on a server.
         */
        @Override
        public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }
    }

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Location location;
    private final SimplePlayerInventory inventory = new SimplePlayerInventory(this);
    // Shown by getOpenInventory while no menu is open; the size only has to be a valid menu size.
    private final View ownView = new View(new SimpleInventory(null, 9, Component.text("Crafting")));
    private volatile View open;
    private volatile ItemStack cursor;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return server.isOp(uuid); }
    /**
     * Here an operator passes every node. On a server, an operator is still denied a node whose
     * default is false or not-op.
     */
    @Override public boolean hasPermission(String node) { return isOp() || server.plugins().grantedByDefault(node); }
    @Override public void sendMessage(Component message) { server.print("[" + name + "] ", StandInServer.plain(message)); }
    @Override public void sendMessage(String message) { server.print("[" + name + "] ", StandInServer.plain(message)); }
    @Override public void playSound(Location where, Sound sound, float volume, float pitch) { server.print("[" + name + "] sound " + sound.name()); }
    @Override public PlayerInventory getInventory() { return inventory; }
    /** The same object each call, so the world can tell whose location a drop is at. */
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack c = cursor;
        return c == null ? new ItemStack(Material.AIR) : c;
    }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = empty(item) ? null : item; }

    @Override
    public InventoryView openInventory(Inventory top) {
        View previous = open;
        // Cleared before the close event so a close handler that closes again does nothing.
        open = null;
        if (previous != null) server.plugins().fire(new InventoryCloseEvent(previous));
        // No open event is fired, so nothing can refuse the opening. A server fires
        // InventoryOpenEvent, which can cancel it.
        View view = new View(top);
        open = view;
        return view;
    }

    @Override
    public void closeInventory() {
        View previous = open;
        if (previous != null) {
            open = null;
            server.plugins().fire(new InventoryCloseEvent(previous));
        }
        // The cursor stack goes back into the inventory, and what does not fit is dropped.
        ItemStack held = cursor;
        cursor = null;
        if (held != null) inventory.addItem(held).values().forEach(left -> getWorld().dropItemNaturally(location, left));
    }

    @Override
    public InventoryView getOpenInventory() {
        View v = open;
        return v == null ? ownView : v;
    }

    /** True while a menu (not the player's own inventory) is open. */
    boolean hasMenuOpen() { return open != null; }

    /** Fires the click event and, unless cancelled, moves items the way the client would. */
    void click(int rawSlot, ClickType type) {
        View view = (View) getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.plugins().fire(event);
        if (event.isCancelled()) return;
        Inventory inv = view.getInventory(rawSlot);
        ItemStack held = cursor;
        if (inv == null) {
            // Outside the window: the cursor stack (or one item of it) is thrown.
            if (held == null || type == ClickType.MIDDLE) return;
            int thrown = type.isRightClick() ? 1 : held.getAmount();
            getWorld().dropItemNaturally(location, withAmount(held, thrown));
            cursor = thrown == held.getAmount() ? null : withAmount(held, held.getAmount() - thrown);
            return;
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        // Any click type other than shift, LEFT and RIGHT fires the event and moves nothing here.
        // On a server, a number-key click swaps with a hotbar slot and a drop click throws from
        // the slot.
        if (type.isShiftClick()) {
            // In the player's own view there is no other inventory to move to.
            if (current == null || view == ownView) return;
            Inventory other = inv == view.top ? inventory : view.top;
            inv.setItem(slot, other.addItem(current.clone()).get(0));
        } else if (type == ClickType.LEFT) {
            if (held == null) {
                cursor = current;
                inv.setItem(slot, null);
            } else if (current == null) {
                inv.setItem(slot, held);
                cursor = null;
            } else if (current.isSimilar(held)) {
                int moved = Math.min(held.getAmount(), current.getMaxStackSize() - current.getAmount());
                if (moved <= 0) return;
                inv.setItem(slot, withAmount(current, current.getAmount() + moved));
                cursor = moved == held.getAmount() ? null : withAmount(held, held.getAmount() - moved);
            } else {
                inv.setItem(slot, held);
                cursor = current;
            }
        } else if (type == ClickType.RIGHT) {
            if (held == null) {
                if (current == null) return;
                int taken = (current.getAmount() + 1) / 2;
                cursor = withAmount(current, taken);
                inv.setItem(slot, taken == current.getAmount() ? null : withAmount(current, current.getAmount() - taken));
            } else if (current == null || (current.isSimilar(held) && current.getAmount() < current.getMaxStackSize())) {
                inv.setItem(slot, withAmount(held, current == null ? 1 : current.getAmount() + 1));
                cursor = held.getAmount() == 1 ? null : withAmount(held, held.getAmount() - 1);
            } else if (!current.isSimilar(held)) {
                inv.setItem(slot, held);
                cursor = current;
            }
        }
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
