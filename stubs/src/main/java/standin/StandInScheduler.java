// Stand-in for the Paper server: the tick-based scheduler and the async pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean async;
        final long period; // -1 for a one-shot task
        long due;          // the tick it runs at; guarded by the scheduler
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean async, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncActive = new AtomicInteger();
    private final AtomicInteger poolThreads = new AtomicInteger();
    private final ExecutorService pool;
    private final List<Task> ticking = new ArrayList<>();          // guarded by this
    private final Set<Task> asyncQueued = ConcurrentHashMap.newKeySet();
    private long currentTick;                                      // guarded by this

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(server.threadGroup(), r, "Craft Scheduler Thread - " + poolThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // An async task goes to the pool at once, whereas Bukkit's scheduler starts async tasks
        // only from its next tick.
        Task t = new Task(checked(plugin), task, true, -1);
        startAsync(t);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            ticking.forEach(t -> { if (t.owner == plugin) t.cancel(); });
        }
        asyncQueued.forEach(t -> { if (t.owner == plugin) t.cancel(); });
    }

    /**
     * A disabled plugin gets an IllegalStateException here, while Bukkit throws its own
     * IllegalPluginAccessException.
     */
    private static Plugin checked(Plugin plugin) {
        // Paper refuses tasks from a disabled plugin, including during its onDisable.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        return plugin;
    }

    /** A delay below one tick still waits for the next tick. */
    private synchronized Task schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task t = new Task(checked(plugin), body, async, period);
        t.due = currentTick + Math.max(1, delay);
        ticking.add(t);
        return t;
    }

    /** Runs one tick on the main thread: every task due now, in due order, then task id. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            ticking.removeIf(t -> t.cancelled);
            for (Task t : ticking) if (t.due <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period < 0) ticking.remove(t);
                else t.due = currentTick + t.period;
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.async) startAsync(t);
            else runSafely(t);
        }
    }

    /** True when a live task will run at the next tick. */
    synchronized boolean hasDueTask() {
        for (Task t : ticking) if (!t.cancelled && t.due <= currentTick + 1) return true;
        return false;
    }

    /** True while an async task is queued or running. */
    boolean asyncBusy() { return asyncActive.get() > 0; }

    private void startAsync(Task t) {
        asyncActive.incrementAndGet();
        if (t.period < 0) asyncQueued.add(t);
        try {
            pool.execute(() -> {
                try {
                    if (!t.cancelled) runSafely(t);
                } finally {
                    asyncQueued.remove(t);
                    asyncActive.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            asyncQueued.remove(t);
            asyncActive.decrementAndGet();
            throw e;
        }
    }

    private void runSafely(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
        }
    }

    /** Drops every task and lets running async work finish for a few seconds. */
    void shutdown() {
        synchronized (this) {
            ticking.forEach(Task::cancel);
            ticking.clear();
        }
        asyncQueued.forEach(Task::cancel);
        pool.shutdown();
        try {
            pool.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
