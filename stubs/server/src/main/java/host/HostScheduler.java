// Stand-in host: the scheduler; every task, "asynchronous" ones too, runs in the tick loop.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class HostScheduler implements BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    HostScheduler(Logger logger) { this.logger = logger; }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Plugin owner, Runnable body, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }

        @Override
        public boolean isCancelled() { return cancelled; }
    }

    /** A delay below 1 counts as 1 (the next tick); a period of -1 means run once. */
    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    /**
     * Identical to runTask here, so the body blocks the tick it runs in, whereas Bukkit hands
     * asynchronous tasks to worker threads.
     */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    /** Runs the tasks due in the next tick, in the order they were scheduled; a throwing task is logged. */
    void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> !task.cancelled && task.due <= currentTick).toList();
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.run();
            } catch (Throwable e) {
                String owner = task.owner == null ? "?" : task.owner.getName();
                logger.log(Level.WARNING, "Task #" + task.id + " for " + owner + " generated an exception", e);
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelTasks(Plugin plugin) { tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel); }
}
