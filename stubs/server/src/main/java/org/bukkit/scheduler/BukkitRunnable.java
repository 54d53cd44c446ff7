// Stand-in for the Bukkit API (BukkitRunnable): only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(Plugin plugin) { return schedule(plugin.getServer().getScheduler().runTask(plugin, this)); }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return schedule(plugin.getServer().getScheduler().runTaskLater(plugin, this, delay));
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return schedule(plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    public void cancel() {
        // Does nothing when unscheduled, while Bukkit throws IllegalStateException.
        if (task != null) task.cancel();
    }

    /**
     * Overwrites an earlier task, while Bukkit throws IllegalStateException when scheduled twice.
     */
    private BukkitTask schedule(BukkitTask scheduled) {
        task = scheduled;
        return scheduled;
    }
}
