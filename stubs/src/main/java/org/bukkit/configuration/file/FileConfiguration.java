// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

/** A configuration tree that can be written to a file as text. */
public abstract class FileConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;

    @Override
    public void setDefaults(Configuration defaults) {
        if (defaults == this) {
            // Looking a missing value up in itself would recurse forever.
            throw new IllegalArgumentException("A configuration cannot be its own defaults");
        }
        this.defaults = defaults;
    }

    @Override
    protected Configuration defaults() {
        return defaults;
    }

    /** Writes the whole tree as UTF-8, creating missing parent directories first. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
