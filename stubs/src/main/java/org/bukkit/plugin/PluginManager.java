// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's public @EventHandler methods that take one Event subclass. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Null when no plugin has that name. */
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
}
