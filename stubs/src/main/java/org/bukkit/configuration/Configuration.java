// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.configuration;

/** The root of a configuration tree, which may have a second configuration supplying defaults. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
