// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.entity;

/** A dropped item entity; callers only receive it. */
public interface Item {
}
