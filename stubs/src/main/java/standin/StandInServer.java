// Stand-in for the Paper server: main thread, console lines, players and plugin loading.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One "Server thread" ticks 20 times a second and runs every console line. run(line) returns only
 * once the server has settled (see settle), so a script or test sees the full effect of each line,
 * including database work on plugin threads and the main-thread tasks it schedules.
 */
public final class StandInServer implements Server {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final long SETTLE_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final int QUIET_CHECKS = 4;
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private long lastWaits = -1;
    private static final Pattern CODES = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private final File workDir;
    private final Consumer<String> out;
    // Threads the server thread starts (a plugin's database worker, say) inherit this group, which
    // is how settle finds them.
    private final ThreadGroup group = new ThreadGroup("server");
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread serverThread;
    private final Logger logger;
    private final StandInPluginManager plugins;
    private final StandInScheduler scheduler;
    private final StandInServices services = new StandInServices();
    private final World world = new Overworld();
    private final ConsoleCommandSender console = new Console();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>(); // guarded by itself
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> spawnIndex = new HashMap<>();        // main thread only
    private volatile boolean running = true;
    private volatile boolean stopped;
    private volatile boolean mainBusy;

    public StandInServer(File workDir, Consumer<String> out) {
        this.workDir = workDir.getAbsoluteFile();
        this.out = out;
        this.logger = newLogger();
        this.plugins = new StandInPluginManager(this);
        this.scheduler = new StandInScheduler(this);
        Bukkit.setServer(this);
        serverThread = new Thread(group, this::loop, "Server thread");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    // ---- programmatic API ----

    /** Loads a plugin jar or classes directory on the main thread, enables it, then settles. */
    public void loadPlugin(File jarOrClassesDir) {
        onMain(() -> {
            try {
                plugins.load(jarOrClassesDir);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load plugin " + jarOrClassesDir + ": " + e, e);
            }
        });
        settle();
    }

    /** Executes one console line, then waits until the server has settled. */
    public void run(String consoleLine) {
        if (stopped) return;
        String line = consoleLine.replaceAll("[\r\n]+$", "");
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] w = trimmed.split("\\s+");
        try {
            switch (w[0]) {
                case "stop" -> {
                    stop();
                    return;
                }
                // Real time passes with normal 50 ms ticks on the server thread.
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "tick" -> {
                    int n = Integer.parseInt(w[1]);
                    onMain(() -> { for (int i = 0; i < n; i++) tick(); });
                }
                case "chat" -> chat(w[1], rest(line, 2));
                default -> onMain(() -> execute(line));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("[console] Invalid line: " + trimmed);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        settle();
    }

    /** Disables every plugin (onDisable), lets their threads finish, and shuts the server down. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        onMain(plugins::disableAll);
        settle();
        scheduler.shutdown();
        running = false;
        jobs.add(() -> {});
        try {
            serverThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(""), line -> {
            stdout.println(line);
            stdout.flush();
        });
        for (String arg : args) {
            try {
                server.loadPlugin(new File(arg));
            } catch (RuntimeException e) {
                server.logger.log(Level.SEVERE, "Could not load " + arg, e);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        // Plugin threads that are not daemons would otherwise keep the process alive.
        System.exit(0);
    }

    // ---- main thread and settling ----

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Runnable job;
            try {
                job = jobs.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (job != null) {
                mainBusy = true;
                try {
                    job.run();
                } finally {
                    mainBusy = false;
                }
            }
            long now = System.nanoTime();
            if (now >= next && running) {
                tick();
                // A server that fell more than a second behind skips the missed ticks.
                next = Math.max(next + TICK_NANOS, now - TimeUnit.SECONDS.toNanos(1));
            }
        }
    }

    private void tick() {
        mainBusy = true;
        try {
            // Each tick only advances the scheduler; unlike Paper, no worlds, entities or players
            // are ticked.
            scheduler.tick();
        } finally {
            mainBusy = false;
        }
    }

    /** Runs the action on the server thread and waits for it; its exceptions reach the caller. */
    private void onMain(Runnable action) {
        if (Thread.currentThread() == serverThread) {
            action.run();
            return;
        }
        if (!running) throw new IllegalStateException("The server has stopped");
        FutureTask<Void> task = new FutureTask<>(action, null);
        jobs.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server thread", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Waits until nothing is left to happen: no main-thread task due at the next tick, no async
     * task queued or running, and no other thread of the server's group working (see working),
     * seen on two checks 5 ms apart. Due tasks run at once in back-to-back ticks. Gives up after 5 s.
     */
    private void settle() {
        long deadline = System.nanoTime() + SETTLE_LIMIT_NANOS;
        int quiet = 0;
        while (System.nanoTime() < deadline && Thread.currentThread() != serverThread) {
            if (scheduler.hasDueTask()) {
                onMain(this::tick);
                quiet = 0;
                continue;
            }
            // A thread woken for new work still reads WAITING until it gets a CPU, so quiet has to
            // last a while, and any thread that parked again between two checks resets it.
            long waits = waitCount();
            if (busy() || waits != lastWaits) {
                quiet = 0;
            } else if (++quiet >= QUIET_CHECKS && !scheduler.hasDueTask()) {
                return;
            }
            lastWaits = waits;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private long waitCount() {
        Thread[] threads = new Thread[group.activeCount() + 16];
        int n = group.enumerate(threads, true);
        long total = 0;
        for (int i = 0; i < n; i++) {
            // The server thread waits between ticks all the time; its work shows in busy().
            if (threads[i] == serverThread) continue;
            ThreadInfo info = THREADS.getThreadInfo(threads[i].getId());
            if (info != null) total += info.getWaitedCount() + info.getBlockedCount();
        }
        return total;
    }

    private boolean busy() {
        if (mainBusy || !jobs.isEmpty() || scheduler.asyncBusy() || !ForkJoinPool.commonPool().isQuiescent()) return true;
        Thread[] threads = new Thread[group.activeCount() + 16];
        int n = group.enumerate(threads, true);
        Set<String> runnable = runnableNativeThreads();
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            if (t == serverThread || t == Thread.currentThread()) continue;
            String nativeName = t.getName().length() > 15 ? t.getName().substring(0, 15) : t.getName();
            if (working(t) || runnable.contains(nativeName)) return true;
        }
        return false;
    }

    /**
     * Linux marks a woken thread runnable at once, while Java still reports it WAITING until it
     * gets a CPU; /proc tells the two apart (native names are the first 15 characters).
     */
    private static Set<String> runnableNativeThreads() {
        Set<String> names = new HashSet<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return names;
        for (File task : tasks) {
            try {
                String stat = Files.readString(new File(task, "stat").toPath());
                int close = stat.lastIndexOf(')');
                if (stat.charAt(close + 2) == 'R') names.add(stat.substring(stat.indexOf('(') + 1, close));
            } catch (IOException | RuntimeException ignored) {
                // The thread ended between listing and reading.
            }
        }
        return names;
    }

    /** RUNNABLE, or pausing inside a job with Thread.sleep; a thread parked waiting for work is idle. */
    private static boolean working(Thread t) {
        Thread.State state = t.getState();
        if (state == Thread.State.RUNNABLE) return true;
        if (state != Thread.State.TIMED_WAITING) return false;
        StackTraceElement[] stack = t.getStackTrace();
        return stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().startsWith("sleep");
    }

    // ---- console lines (on the main thread) ----

    private void execute(String line) {
        try {
            String trimmed = line.trim();
            String[] w = trimmed.split("\\s+");
            if (trimmed.startsWith("/")) {
                dispatch(console, trimmed.substring(1));
                return;
            }
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "op" -> {
                    StandInPlayer p = online(w[1]);
                    ops.add(p != null ? p.getUniqueId() : uuidOf(w[1]));
                    print("[console] Made " + w[1] + " a server operator");
                }
                case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(offline(w[1]), rest(line, 2)));
                case "vault" -> vault(offline(w[1]), w[2], w.length > 3 ? Double.parseDouble(w[3]) : 0);
                case "quit", "tab", "give", "hold", "inv", "view", "click", "close" -> {
                    StandInPlayer p = online(w[1]);
                    if (p == null) {
                        print("[console] No such player " + w[1]);
                        return;
                    }
                    switch (w[0]) {
                        case "quit" -> quit(p);
                        case "tab" -> tab(p, rest(line, 2));
                        case "give" -> give(p, w);
                        case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                        case "inv" -> inv(p);
                        case "view" -> view(p);
                        case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
                        default -> p.closeInventory();
                    }
                }
                default -> {
                    if (w.length > 1 && w[1].startsWith("/")) {
                        StandInPlayer p = online(w[0]);
                        if (p == null) print("[console] No such player " + w[0]);
                        else dispatch(p, rest(trimmed, 1).substring(1));
                    } else {
                        print("[console] Unknown command");
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("[console] Invalid line: " + line.trim() + " (" + e.getMessage() + ")");
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error while running console line: " + line.trim(), t);
        }
    }

    /** The text after the first n words, keeping its spacing (a trailing space stays). */
    private static String rest(String line, int n) {
        Matcher m = Pattern.compile("^\\s*(?:\\S+\\s+){" + n + "}").matcher(line);
        return m.find() ? line.substring(m.end()) : "";
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0];
        String[] args = parts.length == 1 ? new String[0] : java.util.Arrays.copyOfRange(parts, 1, parts.length);
        StandInPluginManager.Cmd cmd = plugins.findCommand(label);
        if (cmd == null || label.isEmpty()) {
            print("[console] Unknown command");
            return;
        }
        boolean handled;
        try {
            // Bukkit's PluginCommand starts with the owning plugin as its executor, so a main
            // class that overrides onCommand is called without setExecutor. Here the executor
            // stays null until set, and the command's plugin.yml permission is never tested before
            // the call.
            handled = cmd.executor != null && cmd.executor.onCommand(sender, cmd, label, args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + cmd.owner.description.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!handled && cmd.usage != null && !cmd.usage.isEmpty()) {
            for (String usageLine : cmd.usage.replace("<command>", label).split("\n")) sender.sendMessage(usageLine);
        }
    }

    /** "cmd a b" completes the last argument (an empty one after a trailing space); "cmd" completes labels. */
    private void tab(StandInPlayer p, String text) {
        if (!text.startsWith("/")) {
            print("[console] Invalid line: tab needs /command");
            return;
        }
        String body = text.substring(1);
        int space = body.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            for (String label : plugins.commandLabels()) if (label.startsWith(body.toLowerCase())) result.add(label);
        } else {
            String label = body.substring(0, space);
            String[] args = body.substring(space + 1).split(" ", -1);
            StandInPluginManager.Cmd cmd = plugins.findCommand(label);
            if (cmd == null) {
                print("[console] Unknown command");
                return;
            }
            List<String> completions = null;
            try {
                // Unlike Bukkit, an executor that is also a TabCompleter is not asked when no
                // completer is set. The fallback list of player names is neither sorted nor
                // filtered by which players the sender can see.
                if (cmd.completer != null) completions = cmd.completer.onTabComplete(p, cmd, label, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception when " + p.getName() + " attempted to tab complete " + text, t);
            }
            if (completions == null) {
                // With no completer (or a null answer) the server offers online player names.
                String last = args[args.length - 1].toLowerCase();
                for (Player online : getOnlinePlayers()) if (online.getName().toLowerCase().startsWith(last)) result.add(online.getName());
            } else {
                result.addAll(completions);
            }
        }
        print("[tab] " + String.join(", ", result));
    }

    private void join(String name) {
        if (online(name) != null) {
            print("[console] " + name + " is already online");
            return;
        }
        UUID id = uuidOf(name);
        knownNames.put(id, name);
        int index = spawnIndex.computeIfAbsent(name.toLowerCase(), k -> spawnIndex.size());
        StandInPlayer p = new StandInPlayer(this, name, id, new Location(world, index * 16, 64, 0));
        synchronized (players) {
            players.put(id, p);
        }
        // Paper shows the event's join message after firing it, and the quit message when a player
        // quits; neither message is printed here.
        plugins.fire(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        p.closeInventory();
        plugins.fire(new PlayerQuitEvent(p));
        synchronized (players) {
            players.remove(p.getUniqueId());
        }
        p.online = false;
    }

    /** AsyncPlayerChatEvent is fired on its own thread while the caller waits, as chat comes off the network. */
    private void chat(String name, String message) throws InterruptedException {
        Thread chat = new Thread(group, () -> {
            StandInPlayer p = online(name);
            if (p == null) {
                print("[console] No such player " + name);
                return;
            }
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, message);
            plugins.fire(event);
            // The line is always "<name> message", ignoring the event's format, the player's
            // display name and the recipient set, which Paper uses to build and address the chat
            // line.
            if (!event.isCancelled()) print("<" + p.getName() + "> " + event.getMessage());
        }, "Async Chat Thread");
        chat.setDaemon(true);
        chat.start();
        chat.join(TimeUnit.NANOSECONDS.toMillis(SETTLE_LIMIT_NANOS));
    }

    private void give(StandInPlayer p, String[] w) {
        Material material;
        try {
            material = Material.valueOf(w[2].toUpperCase().replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            print("[console] Unknown material " + w[2]);
            return;
        }
        int i = 3;
        int amount = 1;
        if (w.length > 3 && w[3].matches("\\d+")) {
            amount = Integer.parseInt(w[3]);
            i = 4;
        }
        ItemStack item = new ItemStack(material, amount);
        for (; i < w.length; i++) {
            String[] e = w[i].split(":");
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(e[0].toLowerCase()));
            if (enchantment == null) {
                print("[console] Unknown enchantment " + e[0]);
                return;
            }
            item.addUnsafeEnchantment(enchantment, e.length > 1 ? Integer.parseInt(e[1]) : 1);
        }
        print("[console] Gave " + amount + " " + material + " to " + p.getName());
        // Like /give, what does not fit is dropped at the player's feet.
        p.getInventory().addItem(item).values().forEach(left -> world.dropItemNaturally(p.getLocation(), left));
    }

    private void inv(StandInPlayer p) {
        PlayerInventory inventory = p.getInventory();
        print("[inv] " + p.getName());
        boolean any = false;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            any = true;
            print("  slot " + slot + ": " + describe(item, true, false) + (slot == inventory.getHeldItemSlot() ? " (hand)" : ""));
        }
        if (!any) print("  (empty)");
        ItemStack cursor = p.getItemOnCursor();
        if (!cursor.getType().isAir()) print("  cursor: " + describe(cursor, true, false));
    }

    private void view(StandInPlayer p) {
        if (!p.hasMenuOpen()) {
            print("[view] no open inventory");
            return;
        }
        Inventory top = p.getOpenInventory().getTopInventory();
        print("[view] " + (top instanceof SimpleInventory s ? plain(s.title()) : ""));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) print("  " + slot + ": " + describe(item, false, true));
        }
    }

    /** "MATERIAL xA name", then optionally " {enchant:level,...}" and " | lore" lines, colour codes removed. */
    private static String describe(ItemStack item, boolean enchants, boolean lore) {
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) s.append(' ').append(plain(meta.displayName()));
        if (enchants && !item.getEnchantments().isEmpty()) {
            Map<String, Integer> sorted = new TreeMap<>();
            item.getEnchantments().forEach((e, level) -> sorted.put(e.getKey().getKey(), level));
            StringBuilder list = new StringBuilder();
            sorted.forEach((k, v) -> list.append(list.length() == 0 ? "" : ",").append(k).append(':').append(v));
            s.append(" {").append(list).append('}');
        }
        if (lore && meta != null && meta.hasLore()) {
            for (Component line : meta.lore()) s.append(" | ").append(plain(line));
        }
        return s.toString();
    }

    private void click(StandInPlayer p, int rawSlot, String how) {
        ClickType type = switch (how.toLowerCase()) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            default -> throw new IllegalArgumentException("click type must be left, right, shift or middle");
        };
        int size = p.getOpenInventory().getTopInventory().getSize() + p.getInventory().getSize();
        // -999 is a click outside the window.
        if (rawSlot != -999 && (rawSlot < 0 || rawSlot >= size)) {
            print("[console] No slot " + rawSlot + " in " + p.getName() + "'s view");
            return;
        }
        p.click(rawSlot, type);
    }

    private void vault(OfflinePlayer player, String action, double amount) {
        RegisteredServiceProvider<Economy> rsp = services.getRegistration(Economy.class);
        if (rsp == null) {
            print("[vault] no economy provider");
            return;
        }
        Economy economy = rsp.getProvider();
        switch (action) {
            case "balance" -> print("[vault] balance " + economy.getBalance(player));
            case "has" -> print("[vault] has " + economy.has(player, amount));
            case "deposit", "withdraw" -> {
                EconomyResponse r = action.equals("deposit")
                        ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, amount);
                print(r.transactionSuccess()
                        ? "[vault] SUCCESS amount=" + r.amount + " balance=" + r.balance
                        : "[vault] " + r.type + " " + r.errorMessage);
            }
            default -> throw new IllegalArgumentException("vault action must be balance, has, deposit or withdraw");
        }
    }

    // ---- players ----

    /** The UUID an offline-mode server gives a name, so a name keeps its UUID across restarts. */
    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Online player with exactly this name, ignoring case. */
    private StandInPlayer online(String name) {
        synchronized (players) {
            for (StandInPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** The online player, else an offline one carrying the given name. */
    private OfflinePlayer offline(String name) {
        StandInPlayer p = online(name);
        return p != null ? p : new Offline(this, uuidOf(name), knownNames.getOrDefault(uuidOf(name), name));
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    private record Offline(StandInServer server, UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public Player getPlayer() { return server.getPlayer(getUniqueId); }
    }

    // ---- Server ----

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    /** Exact name first, else the online name starting with it that is closest in length. */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer exact = online(name);
        if (exact != null) return exact;
        Player best = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(this, id, knownNames.get(id));
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new SimpleInventory(holder, size, title);
    }

    // ---- output ----

    /** Prints each line of the text with the prefix; lines never interleave. */
    void print(String prefix, String text) {
        synchronized (out) {
            for (String line : text.split("\\R", -1)) out.accept(prefix + line);
        }
    }

    void print(String line) { print("", line); }

    /** Text as a player would read it: legacy colour and format codes removed. */
    static String plain(String text) { return text == null ? "" : CODES.matcher(text).replaceAll(""); }

    static String plain(Component text) {
        return text == null ? "" : plain(LegacyComponentSerializer.legacySection().serialize(text));
    }

    /** A logger printing "[LEVEL] message" and any stack trace through the server's output. */
    Logger newLogger() {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                // Each plugin's logger also comes from newLogger, so plugin lines carry no
                // [PluginName] prefix, time or thread name as Paper's console lines do.
                print("[" + record.getLevel().getName() + "] ", formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    // ---- for the other stand-in classes ----

    File workDir() { return workDir; }
    ThreadGroup threadGroup() { return group; }
    StandInPluginManager plugins() { return plugins; }
    StandInServices services() { return services; }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(Component message) { print("[console] ", plain(message)); }
        @Override public void sendMessage(String message) { print("[console] ", plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }

    private final class Overworld implements World {
        @Override public String getName() { return "world"; }

        /** Reports the drop; a player's own location object names that player. */
        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            String where = location.toString();
            for (Player p : getOnlinePlayers()) if (p.getLocation() == location) where = p.getName();
            print("[world] dropped " + item.getType() + " x" + item.getAmount() + " at " + where);
            // Paper spawns a real item entity near the location; here nothing is spawned and the
            // returned Item is an empty implementation.
            return new Item() {};
        }
    }
}
