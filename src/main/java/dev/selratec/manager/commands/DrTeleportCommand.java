/*
 * Routes the /drteleport command: a first argument of reload, in any case, goes to a new
 * ReloadCommand, and that command's result is returned. Anything else gets a usage line, and tab
 * completion offers reload for the first argument only.
 */
package dev.selratec.manager.commands;

import dev.selratec.manager.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The /drteleport admin command; its one subcommand is reload.
 */
public class DrTeleportCommand implements CommandExecutor, TabCompleter {

    private final main plugin;

    public DrTeleportCommand(main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            return new ReloadCommand(plugin).execute(sender, args);
        }
        // Returning true after the usage line keeps Bukkit from also sending the command's own
        // usage text.
        sender.sendMessage("§cUsage: /" + label + " reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            completions.add("reload");
        }
        return completions;
    }
}
