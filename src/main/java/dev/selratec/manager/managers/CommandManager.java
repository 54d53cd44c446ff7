package dev.selratec.manager.managers;

import dev.selratec.manager.commands.DrTeleportCommand;
import dev.selratec.manager.commands.ImportCommand;
import dev.selratec.manager.features.Homes;
import dev.selratec.manager.features.RandomTeleport;
import dev.selratec.manager.features.Teleport;
import dev.selratec.manager.features.Warps;
import dev.selratec.manager.main;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Handles registering all commands and their TabCompleters based on what features are enabled.
 */
public class CommandManager {

    private final main plugin;
    private final FileConfiguration config;

    /**
     * Registration runs from the constructor, so the plugin config must already be loaded when
     * this manager is built.
     */
    public CommandManager(main plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        registerFeatures();
    }

    /**
     * Checks which features are enabled in the config and calls the
     * helper method to register all associated commands.
     */
    private void registerFeatures() {
        // --- Homes System ---
        if (config.getBoolean("homes.enabled", true)) {
            Homes homesFeature = new Homes(plugin);
            // The feature is handed to the plugin before its commands are wired. When the feature
            // is disabled this setter is never called.
            plugin.setHomesFeature(homesFeature);

            registerCommand("homes", homesFeature, homesFeature);
            registerCommand("delhome", homesFeature, homesFeature);
            registerCommand("home", homesFeature, homesFeature);
            // A null completer skips setTabCompleter, so this command keeps whatever completer it
            // already had.
            registerCommand("adminhome", homesFeature, null); // No tab completer

            plugin.getLogger().info("Homes feature has been enabled.");
        }

        // --- Warp System ---
        if (config.getBoolean("warps.enabled", true)) {
            Warps warpsFeature = new Warps(plugin);
            plugin.setWarpsFeature(warpsFeature);

            registerCommand("warp", warpsFeature, warpsFeature);
            registerCommand("warps", warpsFeature, warpsFeature);
            registerCommand("setwarp", warpsFeature, warpsFeature);
            registerCommand("delwarp", warpsFeature, warpsFeature);

            plugin.getLogger().info("Warps feature has been enabled.");
        }

        // --- Teleport (TPA) System ---
        if (config.getBoolean("teleport.enabled", true)) {
            Teleport teleportFeature = new Teleport(plugin);
            plugin.setTeleportFeature(teleportFeature);

            registerCommand("tpa", teleportFeature, teleportFeature);
            registerCommand("tpahere", teleportFeature, teleportFeature);
            registerCommand("tpahereall", teleportFeature, null);
            registerCommand("tpaccept", teleportFeature, null);
            registerCommand("tpdeny", teleportFeature, null);
            registerCommand("tpacancel", teleportFeature, null);
            registerCommand("tpatoggle", teleportFeature, null);
            registerCommand("back", teleportFeature, null);

            plugin.getLogger().info("Teleport feature has been enabled.");
        }

        // --- Random Teleport (RTP) ---
        if (config.getBoolean("rtp.enabled", true)) {
            RandomTeleport rtpFeature = new RandomTeleport(plugin);
            registerCommand("rtp", rtpFeature, rtpFeature); // RTP class handles its own tab completion
            plugin.getLogger().info("Random Teleport (RTP) feature has been enabled.");
        }

        // --- Admin/Plugin Commands (Not tied to a single feature) ---
        ImportCommand importCmd = new ImportCommand(plugin);
        registerCommand("import", importCmd, importCmd);

        DrTeleportCommand mainCommand = new DrTeleportCommand(plugin);
        registerCommand("drteleport", mainCommand, mainCommand);
    }


    /**
     * Helper method to safely register a command and its tab completer.
     * @param name The name of the command (from plugin.yml).
     * @param executor The CommandExecutor class.
     * @param completer The TabCompleter class (can be null).
     */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        // getCommand returns null for a name not declared in plugin.yml. Such commands are logged
        // and skipped, so startup does not fail.
        PluginCommand command = plugin.getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            if (completer != null) {
                command.setTabCompleter(completer);
            }
        } else {
            plugin.getLogger().warning("Could not register command '" + name + "'. Make sure it is in plugin.yml!");
        }
    }
}
