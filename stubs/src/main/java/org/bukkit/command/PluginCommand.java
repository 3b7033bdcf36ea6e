// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.command;

/** A command declared in plugin.yml; the server keeps the executor and completer set here. */
public abstract class PluginCommand extends Command {

    protected PluginCommand(String name) { super(name); }

    public abstract void setExecutor(CommandExecutor executor);

    public abstract void setTabCompleter(TabCompleter completer);
}
