// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInPluginManager;

/**
 * Base class of a plugin's main class. Only the stand-in server may create one: the constructor
 * picks up the plugin's description, data folder, logger and class loader that the server's
 * loadPlugin prepared for it.
 */
public abstract class JavaPlugin implements Plugin {

    private final StandInPluginManager.Entry entry;
    private FileConfiguration config;

    public JavaPlugin() {
        entry = StandInPluginManager.pendingEntry();
        if (entry == null) {
            throw new IllegalStateException("JavaPlugin can only be created by the server's loadPlugin");
        }
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override public String getName() { return entry.description.getName(); }
    @Override public Server getServer() { return entry.server; }
    @Override public Logger getLogger() { return entry.logger; }
    @Override public File getDataFolder() { return entry.dataFolder; }
    @Override public boolean isEnabled() { return entry.enabled; }
    public PluginDescriptionFile getDescription() { return entry.description; }

    /** The command declared under this name in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return entry.commands.get(name.toLowerCase()); }

    /** Reads a file packaged with the plugin, or returns null when there is none. */
    public InputStream getResource(String name) {
        // The plugin's own jar or directory is asked first, so a same-named file elsewhere on the
        // server's class path cannot shadow it.
        URL url = entry.loader.findResource(name);
        if (url == null) url = entry.loader.getResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a packaged file into the data folder; an existing file is kept unless replace. */
    public void saveResource(String name, boolean replace) {
        String path = name.replace('\\', '/');
        File target = new File(entry.dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (target.exists() && !replace) return;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rereads config.yml from the data folder, with the packaged config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not read the packaged config.yml", e);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile().exists()) saveResource("config.yml", false);
    }

    private File configFile() { return new File(entry.dataFolder, "config.yml"); }
}
