/*
 * Handles a reload request. After a permission check it reloads the config files and clears the
 * button template cache. It then reloads homes and warps for whichever of those features are set,
 * and reports the validation log to the sender. Any exception is logged to the console with its
 * stack trace, and the sender is told to check there.
 */
package dev.selratec.manager.commands;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.ConsoleUtil;

import org.bukkit.command.CommandSender;

public class ReloadCommand {

    private final main plugin;

    public ReloadCommand(main plugin) {
        this.plugin = plugin;
    }

    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("drteleport.reload")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        try {
            plugin.getConfigManager().reloadAllConfigs();

            plugin.getGuiButtonTemplate().clearCache();

            if (plugin.getHomesFeature() != null) {
                plugin.getHomesFeature().getHomeManager().loadHomes();
            }
            if (plugin.getWarpsFeature() != null) {
                plugin.getWarpsFeature().getWarpManager().loadWarps();
            }

            ConsoleUtil.printValidationLog(sender);

        } catch (Exception e) {
            ConsoleUtil.severe("Error while reloading configuration files!");
            e.printStackTrace();

            sender.sendMessage("§c❌ An error occurred while reloading configuration files.");
            sender.sendMessage("§cPlease check the console for details.");
        }

        // Returns true on every path, including denial and failure.
        return true;
    }
}
