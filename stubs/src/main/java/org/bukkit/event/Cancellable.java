// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
