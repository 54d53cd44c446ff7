// Stand-in for the Bukkit API (Command): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usage = "/<command>";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Null lets the server offer the names of online players. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return null; }
}
