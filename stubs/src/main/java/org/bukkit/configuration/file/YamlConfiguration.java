// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from and written to YAML. */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = toPlain(this);
        if (tree.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(tree);
    }

    /** A missing file gives an empty configuration; an unreadable one also logs a warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file == null || !file.isFile()) {
            return config;
        }
        try {
            config.load(Files.readString(file.toPath(), StandardCharsets.UTF_8), file.getPath());
        } catch (IOException e) {
            warn(file.getPath(), e);
        }
        return config;
    }

    /** Reads the reader to its end and closes it; bad input gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader buffered = new BufferedReader(reader)) {
            config.load(buffered.lines().collect(Collectors.joining("\n")), "reader");
        } catch (IOException | RuntimeException e) {
            warn("reader", e);
        }
        return config;
    }

    private void load(String text, String source) {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (RuntimeException e) {
            // SnakeYAML reports syntax errors as YAMLException; anything else is treated alike.
            warn(source, e);
            return;
        }
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> map)) {
            System.err.println("[WARNING] Cannot load " + source + ": the top level is not a mapping");
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    private static void warn(String source, Exception e) {
        // SnakeYAML messages span several lines; one line keeps the warning together in the log.
        String message = String.valueOf(e.getMessage()).replaceAll("\\s*\\n\\s*", " ");
        System.err.println("[WARNING] Cannot load " + source + ": " + message);
    }

    /** Sections become plain maps so SnakeYAML writes them as nested blocks. */
    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            map.put(key, toPlainValue(section.get(key)));
        }
        return map;
    }

    private static Object toPlainValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toPlain(section);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) {
                copy.add(toPlainValue(element));
            }
            return copy;
        }
        if (value instanceof Enum<?> constant) {
            // Written by name so the file reads back with the safe loader.
            return constant.name();
        }
        return value;
    }
}
