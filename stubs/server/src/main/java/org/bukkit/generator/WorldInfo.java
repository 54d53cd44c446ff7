// Stand-in for the Bukkit API (WorldInfo): only what the plug-in calls.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
