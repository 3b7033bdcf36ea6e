// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
