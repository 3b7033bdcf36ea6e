// Stand-in for the Paper server: loads plugins from plugin.yml, dispatches events, holds commands.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInPluginManager implements PluginManager {

    /** What the server prepared for one loaded plugin; JavaPlugin reads it. */
    public static final class Entry {
        public final StandInServer server;
        public final PluginDescriptionFile description;
        public final File dataFolder;
        public final Logger logger;
        public final URLClassLoader loader;
        public final Map<String, Cmd> commands = new LinkedHashMap<>();
        public volatile boolean enabled;
        JavaPlugin plugin;

        Entry(StandInServer server, PluginDescriptionFile description, URLClassLoader loader) {
            this.server = server;
            this.description = description;
            this.dataFolder = new File(new File(server.workDir(), "plugins"), description.getName());
            this.logger = server.newLogger();
            this.loader = loader;
        }
    }

    /** A plugin.yml command; the server calls its executor and completer. */
    static final class Cmd extends PluginCommand {
        final Entry owner;
        final String usage;
        final List<String> aliases;
        volatile CommandExecutor executor;
        volatile TabCompleter completer;

        Cmd(String name, Entry owner, String usage, List<String> aliases) {
            super(name);
            this.owner = owner;
            this.usage = usage;
            this.aliases = aliases;
        }

        @Override public void setExecutor(CommandExecutor executor) { this.executor = executor; }
        @Override public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    }

    /** Vault and PlaceholderAPI are only looked up by name, so a named, enabled plugin is enough. */
    private record Placeholder(String getName, StandInServer getServer) implements Plugin {
        @Override public Logger getLogger() { return getServer.getLogger(); }
        @Override public File getDataFolder() { return new File(new File(getServer.workDir(), "plugins"), getName); }
        @Override public boolean isEnabled() { return true; }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventHandler info, int order) {}

    // Set only while a plugin's main class is constructed, on the thread that constructs it.
    private static final ThreadLocal<Entry> PENDING = new ThreadLocal<>();

    /** The entry of the plugin being constructed, for JavaPlugin's constructor; null otherwise. */
    public static Entry pendingEntry() { return PENDING.get(); }

    private final StandInServer server;
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final List<Plugin> placeholders;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
        // Vault and PlaceholderAPI always resolve here to these fixed plugins, which report
        // enabled and do nothing; Paper's getPlugin returns null for a plugin that is not
        // installed.
        this.placeholders = List.of(new Placeholder("Vault", server), new Placeholder("PlaceholderAPI", server));
    }

    /** Reads plugin.yml, builds the class loader and main class, then enables it. Main thread only. */
    void load(File file) throws Exception {
        Map<String, Object> yml = readPluginYml(file);
        String name = text(yml.get("name"));
        String main = text(yml.get("main"));
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml in " + file + " lacks name or main");
        PluginDescriptionFile description = new PluginDescriptionFile(name, text(yml.get("version")), main);
        URLClassLoader loader = new URLClassLoader(new URL[] {file.getAbsoluteFile().toURI().toURL()},
                StandInServer.class.getClassLoader());
        Entry entry = new Entry(server, description, loader);

        for (Map.Entry<String, Map<String, Object>> c : sections(yml.get("commands")).entrySet()) {
            Map<String, Object> info = c.getValue();
            List<String> aliases = new ArrayList<>();
            Object a = info.get("aliases");
            if (a instanceof Collection<?> list) list.forEach(x -> aliases.add(String.valueOf(x).toLowerCase()));
            else if (a != null) aliases.add(String.valueOf(a).toLowerCase());
            entry.commands.put(c.getKey().toLowerCase(), new Cmd(c.getKey(), entry, text(info.get("usage")), aliases));
        }
        for (Map.Entry<String, Map<String, Object>> p : sections(yml.get("permissions")).entrySet()) {
            Object def = p.getValue().get("default");
            permissionDefaults.put(p.getKey().toLowerCase(), def == null ? "op" : String.valueOf(def).toLowerCase());
        }

        PENDING.set(entry);
        try {
            entry.plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        entries.add(entry);

        server.getLogger().info("Enabling " + name + " v" + description.getVersion());
        entry.enabled = true;
        try {
            // Paper calls onLoad before enabling and orders plugins by depend and softdepend. Here
            // onLoad is never called, and plugins enable one at a time in the order load is
            // called.
            entry.plugin.onEnable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, t);
            disable(entry);
        }
    }

    private static Map<String, Object> readPluginYml(File file) throws Exception {
        byte[] bytes;
        if (file.isDirectory()) {
            File yml = new File(file, "plugin.yml");
            if (!yml.isFile()) throw new IllegalArgumentException("No plugin.yml in " + file);
            bytes = Files.readAllBytes(yml.toPath());
        } else {
            try (JarFile jar = new JarFile(file)) {
                ZipEntry yml = jar.getEntry("plugin.yml");
                if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + file);
                try (InputStream in = jar.getInputStream(yml)) {
                    bytes = in.readAllBytes();
                }
            }
        }
        Object data = new Yaml().load(new String(bytes, StandardCharsets.UTF_8));
        if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("Invalid plugin.yml in " + file);
        @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) map;
        return result;
    }

    /** A plugin.yml block such as commands: name -> its keys (an entry with no keys maps to an empty map). */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object block) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (block instanceof Map<?, ?> map) {
            map.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        return result;
    }

    private static String text(Object value) { return value == null ? null : String.valueOf(value); }

    /** Disables plugins in reverse load order. */
    void disableAll() {
        for (int i = entries.size() - 1; i >= 0; i--) disable(entries.get(i));
    }

    private void disable(Entry entry) {
        if (!entry.enabled) return;
        server.getLogger().info("Disabling " + entry.description.getName() + " v" + entry.description.getVersion());
        // Like Paper, the plugin already counts as disabled while onDisable runs.
        entry.enabled = false;
        try {
            entry.plugin.onDisable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + entry.description.getName(), t);
        }
        server.getScheduler().cancelTasks(entry.plugin);
        server.services().unregisterAll(entry.plugin);
        handlers.removeIf(h -> h.plugin() == entry.plugin);
    }

    /** A command of an enabled plugin by name, else by alias; null when unknown. */
    Cmd findCommand(String label) {
        String key = label.toLowerCase();
        for (Entry e : entries) {
            if (e.enabled && e.commands.containsKey(key)) return e.commands.get(key);
        }
        for (Entry e : entries) {
            if (!e.enabled) continue;
            for (Cmd c : e.commands.values()) if (c.aliases.contains(key)) return c;
        }
        return null;
    }

    /** Names and aliases of every enabled plugin's commands. */
    List<String> commandLabels() {
        List<String> labels = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.enabled) continue;
            for (Cmd c : e.commands.values()) {
                labels.add(c.getName());
                labels.addAll(c.aliases);
            }
        }
        return labels;
    }

    /** Non-op permission: granted only when some plugin.yml declares the node with default true (or not op). */
    boolean grantedByDefault(String node) {
        String def = permissionDefaults.get(node.toLowerCase());
        // Only the spellings true and not op grant the node here. Bukkit's PermissionDefault also
        // accepts forms such as notop and !op, and the children listed under a permission are not
        // read here at all.
        return "true".equals(def) || "not op".equals(def);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or package-private @EventHandler method is
        // skipped, while Bukkit also registers the listener class's declared non-public methods.
        // Bukkit also throws when the plugin is not enabled, which is not checked here.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            // A listener class need not be public; its handler methods are still called.
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info, handlers.size()));
        }
    }

    /** Calls every handler whose parameter type accepts the event, by priority, on the calling thread. */
    void fire(Event event) {
        List<Handler> matching = new ArrayList<>();
        // Events go to handlers by isInstance on the calling thread, with no check of the event's
        // asynchronous flag. Paper throws when an async event is fired on the main thread, or a
        // sync one off it.
        for (Handler h : handlers) if (h.type().isInstance(event) && h.plugin().isEnabled()) matching.add(h);
        matching.sort(Comparator.comparing((Handler h) -> h.info().priority()).thenComparingInt(Handler::order));
        for (Handler h : matching) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                server.getLogger().log(Level.SEVERE, "Could not call " + h.method(), e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Entry e : entries) if (e.description.getName().equalsIgnoreCase(name)) return e.plugin;
        for (Plugin p : placeholders) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }
}
