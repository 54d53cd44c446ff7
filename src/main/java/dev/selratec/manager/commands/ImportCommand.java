/*
 * Runs /import. After a permission check, exactly one argument of homes or warps, matched in any
 * case, calls the EssentialsImporter step for it and reports the count that step returns. Any
 * other argument list, including one with an extra word, gets the usage line.
 */
package dev.selratec.manager.commands;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.EssentialsImporter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /import homes and /import warps copy data from EssentialsX.
 */
public class ImportCommand implements CommandExecutor, TabCompleter {

    private final main plugin;

    public ImportCommand(main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before the arguments, so a sender without it never sees the
        // usage line.
        if (!sender.hasPermission("drteleport.import")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("homes")) {
            int count = EssentialsImporter.importHomes(plugin);
            sender.sendMessage("§aImported " + count + " homes from EssentialsX.");
        } else if (args.length == 1 && args[0].equalsIgnoreCase("warps")) {
            int count = EssentialsImporter.importWarps(plugin);
            sender.sendMessage("§aImported " + count + " warps from EssentialsX.");
        } else {
            sender.sendMessage("§cUsage: /" + label + " <homes|warps>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. The candidates are lower case, so a typed H is
        // lowered to h and still offers homes, and an empty argument offers both.
        if (args.length != 1) return List.of();
        return List.of("homes", "warps").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
    }
}
