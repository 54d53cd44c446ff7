// Stand-in for the Bukkit API (BukkitTask): only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
