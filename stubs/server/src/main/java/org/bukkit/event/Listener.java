// Stand-in for the Bukkit API (Listener): only what the plug-in calls.
package org.bukkit.event;

public interface Listener {
}
