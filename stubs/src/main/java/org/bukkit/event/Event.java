// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.event;

public abstract class Event {
}
