// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when the server never saw this player. */
    String getName();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
}
