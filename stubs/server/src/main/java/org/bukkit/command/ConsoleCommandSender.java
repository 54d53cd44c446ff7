// Stand-in for the Bukkit API (ConsoleCommandSender): only what the plug-in calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
