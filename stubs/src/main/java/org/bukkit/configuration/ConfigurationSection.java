// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A node of a configuration tree. Paths are dotted ("a.b.c"). Getters without a default argument
 * fall back to the root's defaults configuration; getters with one return that argument when the
 * value is missing or of the wrong type.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** A null value removes the entry. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);
}
