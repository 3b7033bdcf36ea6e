// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.plugin;

/** Among providers of one service the highest priority is returned. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
