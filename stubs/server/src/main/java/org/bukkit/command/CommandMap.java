// Stand-in for the Bukkit API (CommandMap): only what the plug-in calls.
package org.bukkit.command;

public interface CommandMap {
    /** Registers the command under its name (if free) and under fallbackPrefix:name. */
    boolean register(String fallbackPrefix, Command command);
}
