// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.plugin;

/** The name, version and main class read from plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
