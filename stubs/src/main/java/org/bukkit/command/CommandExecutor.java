// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false makes the server send the command's usage line. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
