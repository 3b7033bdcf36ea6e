/*
 * Keeps a sell price for each Material in memory and mirrors it to the plugin's worth.yml. reload
 * reads the file, copying the bundled default first if none exists, and loadValues parses its
 * "items" section into the map. Setters and bulk loaders change the map and then call saveAsync,
 * which snapshots the map on the calling thread and writes it from a Bukkit async task. A save
 * counter shared with those tasks lets only the newest snapshot be written.
 */
package com.github.evlavex.worth;

import com.github.evlavex.EvlaVexPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class WorthManager {

    private final EvlaVexPlugin plugin;
    private final File worthFile;
    private YamlConfiguration config;
    /**
     * LinkedHashMap keeps entries in the order they were read or supplied; getSortedValues applies
     * its own order.
     */
    private final Map<Material, Double> values = new LinkedHashMap<>();
    /**
     * Counted up on the main thread by each save, so an async write can tell that a newer snapshot
     * is on its way.
     */
    private volatile long saveCount;

    public WorthManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
        this.worthFile = new File(plugin.getDataFolder(), "worth.yml");
        reload();
    }

    public void reload() {
        if (!worthFile.exists()) {
            // Passing false copies the bundled default only when the file is missing, so an
            // existing file is never overwritten.
            plugin.saveResource("worth.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(worthFile);
        loadValues();
    }

    public void setAllValues(Map<Material, Double> map) {
        values.clear();
        values.putAll(map);
        // A fresh config drops every key not in the new map, keeping config in step with values.
        config = new YamlConfiguration();
        for (var entry : values.entrySet()) {
            config.set("items." + entry.getKey().name() + ".sell", entry.getValue());
        }
        saveAsync();
    }

    public void fillAllWith(double price) {
        Map<Material, Double> map = new LinkedHashMap<>();
        for (Material m : Material.values()) {
            // Block-only materials that are not items, and all air variants, get no price.
            if (m.isItem() && !m.isAir()) {
                map.put(m, price);
            }
        }
        setAllValues(map);
    }

    public boolean loadPresetResource(String resourceName) {
        try (InputStream is = plugin.getResource(resourceName)) {
            if (is == null) return false;
            var reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            var preset = YamlConfiguration.loadConfiguration(reader);
            var section = preset.getConfigurationSection("items");
            if (section == null) return false;

            Map<Material, Double> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                try {
                    // Uppercasing lets "diamond" match DIAMOND; an unknown name throws
                    // IllegalArgumentException and that entry is silently skipped.
                    Material material = Material.valueOf(key.toUpperCase());
                    // A missing sell value yields -1 and is skipped, while a price of 0 is kept.
                    double sell = section.getDouble(key + ".sell", -1);
                    if (sell >= 0) {
                        map.put(material, sell);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Every current price is replaced, even when the preset yields an empty map.
            setAllValues(map);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load preset resource: " + resourceName);
            return false;
        }
    }

    private void loadValues() {
        values.clear();
        var section = config.getConfigurationSection("items");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            try {
                Material material = Material.valueOf(key.toUpperCase());
                // Same rule as presets: -1 means no usable price, so a key without a sell value is
                // dropped, not stored.
                double sell = section.getDouble(key + ".sell", -1);
                if (sell >= 0) {
                    values.put(material, sell);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in worth.yml: " + key);
            }
        }
        plugin.getLogger().info("Loaded " + values.size() + " item values from worth.yml.");
    }

    public double getValue(Material material) {
        // -1.0 marks a material without a price; use hasValue to tell that apart from a stored
        // price.
        return values.getOrDefault(material, -1.0);
    }

    public boolean hasValue(Material material) {
        return values.containsKey(material);
    }

    public void setValue(Material material, double price) {
        values.put(material, price);
        config.set("items." + material.name() + ".sell", price);
        saveAsync();
    }

    public void removeValue(Material material) {
        values.remove(material);
        // Nulling the item's whole node removes it from the file rather than leaving an empty
        // entry.
        config.set("items." + material.name(), null);
        saveAsync();
    }

    public Map<Material, Double> getAllValues() {
        return Collections.unmodifiableMap(values);
    }

    public List<Map.Entry<Material, Double>> getSortedValues() {
        var list = new ArrayList<>(values.entrySet());
        // Materials compare by enum declaration order, not alphabetically; the new list leaves the
        // map's own order untouched.
        list.sort(Map.Entry.comparingByKey());
        return list;
    }

    private void saveAsync() {
        // Snapshot is built on the calling thread so the async write never reads the live map.
        var saveConfig = new YamlConfiguration();
        for (var entry : values.entrySet()) {
            saveConfig.set("items." + entry.getKey().name() + ".sell", entry.getValue());
        }
        // Two quick edits take counts 1 and 2; if task 1 runs after the second increment, its
        // count no longer matches and it returns, so only snapshot 2 is written.
        long save = ++saveCount;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // One write at a time, and only of the newest snapshot, so an older one never lands
            // last.
            synchronized (worthFile) {
                if (save != saveCount) return;
                try {
                    saveConfig.save(worthFile);
                } catch (IOException e) {
                    // A failed write is only logged, and the in-memory prices stay changed.
                    plugin.getLogger().log(Level.SEVERE, "Failed to save worth.yml", e);
                }
            }
        });
    }
}
