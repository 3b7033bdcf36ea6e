// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
