// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server; every call delegates to it. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Tests start a fresh server per test, so the current one may be replaced (or cleared with null). */
    public static void setServer(Server newServer) { server = newServer; }

    private static Server current() {
        Server s = server;
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    public static BukkitScheduler getScheduler() { return current().getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return current().getOnlinePlayers(); }
    public static Player getPlayer(String name) { return current().getPlayer(name); }
    public static Player getPlayer(UUID id) { return current().getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return current().getOfflinePlayer(id); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return current().createInventory(holder, size, title);
    }
    public static PluginManager getPluginManager() { return current().getPluginManager(); }
    public static ServicesManager getServicesManager() { return current().getServicesManager(); }
    public static Logger getLogger() { return current().getLogger(); }
}
