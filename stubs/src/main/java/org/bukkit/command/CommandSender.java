// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);
    void sendMessage(String message);
    boolean hasPermission(String node);
    String getName();
    boolean isOp();
}
