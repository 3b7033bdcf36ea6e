// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory configuration tree. Each section keeps its entries in insertion order; nested
 * sections are stored as MemorySection values, everything else (scalars, lists) as given.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * The configuration consulted for missing values. Only the root's answer is used, so a nested
     * section looks up its full path there.
     */
    protected Configuration defaults() {
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = prefix + entry.getKey();
            into.add(key);
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(into, key + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fromDefaults(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    @Override
    public String getString(String path) {
        // A list or section reads as null here, or as the default in the two-argument form, while
        // Bukkit returns its toString(); only strings, numbers, booleans and characters give text.
        return asString(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : asString(value, def);
    }

    @Override
    public int getInt(String path) {
        // An own value of the wrong type gives 0 here, not the default configuration's number as
        // in Bukkit; getDouble and getBoolean without a default behave the same way.
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override
    public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String text = asString(element, null);
                if (text != null) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // The defaults' own section object is returned here, while Bukkit creates an empty section
        // at this path in this tree.
        return fromDefaults(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection parent = parentOf(path, value != null);
        if (parent == null) {
            return;
        }
        String key = lastSegment(path);
        if (value == null) {
            parent.values.remove(key);
        } else {
            parent.values.put(key, parent.wrap(key, value));
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = parentOf(path, true);
        String key = lastSegment(path);
        MemorySection section = new MemorySection(root, parent.childPath(key));
        parent.values.put(key, section);
        return section;
    }

    @Override
    public String toString() {
        // Lists the stored values, where Bukkit's toString names the root's class instead.
        return getClass().getSimpleName() + "[path='" + path + "', values=" + values + "]";
    }

    private Object own(String path) {
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection parent = parentOf(path, false);
        return parent == null ? null : parent.values.get(lastSegment(path));
    }

    private Object fromDefaults(String path) {
        Configuration defaults = root.defaults();
        if (defaults == null || path == null) {
            return null;
        }
        return defaults.get(childPath(path));
    }

    /** Walks to the section holding the last path segment, creating sections when asked. */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection section = this;
        // The separator is always '.' in this stub, while Bukkit takes it from the root
        // configuration's options.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(root, section.childPath(parts[i]));
                section.values.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private String childPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /**
     * Sections and maps become fresh child sections of this tree, so their keys answer to paths
     * below this one; other values are stored as they are.
     */
    private Object wrap(String key, Object value) {
        if (value instanceof ConfigurationSection source) {
            MemorySection copy = new MemorySection(root, childPath(key));
            for (String childKey : source.getKeys(false)) {
                copy.set(childKey, source.get(childKey));
            }
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            MemorySection copy = new MemorySection(root, childPath(key));
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            return copy;
        }
        return value;
    }

    /** Scalars read as their text; sections and lists are not strings. */
    private static String asString(Object value, String def) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return value.toString();
        }
        return def;
    }
}
