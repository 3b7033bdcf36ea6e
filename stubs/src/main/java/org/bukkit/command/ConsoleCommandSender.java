// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
