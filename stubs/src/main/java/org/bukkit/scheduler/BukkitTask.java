// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
    boolean isCancelled();
}
