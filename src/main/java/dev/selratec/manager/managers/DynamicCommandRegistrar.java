package dev.selratec.manager.managers;

import dev.selratec.manager.main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Dynamic Command Registrar
 * Handles the creation and deletion of aliased commands that point to existing functionality.
 */
public class DynamicCommandRegistrar {

    private final main plugin;
    private CommandMap commandMap;

    public DynamicCommandRegistrar(main plugin) {
        this.plugin = plugin;
        try {
            // The server implementation keeps its CommandMap in a private field named commandMap.
            // If it cannot be read, commandMap stays null and both alias methods return without
            // doing anything.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            this.commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to access Bukkit CommandMap! Dynamic alias commands will not work.");
        }
    }

    /**
     * Helper to get the known commands map, via a public getter or the backing field.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Command> getKnownCommands() throws Exception {
        // The public getter is tried first. Otherwise the field is searched up the class
        // hierarchy, because it may be declared on a superclass of the runtime map class.
        try {
            // Use the public getter if the command map has one
            Method method = commandMap.getClass().getMethod("getKnownCommands");
            return (Map<String, Command>) method.invoke(commandMap);
        } catch (NoSuchMethodException e) {
            // Fall back to reading the field through the class hierarchy
            Class<?> clazz = commandMap.getClass();
            while (clazz != Object.class) {
                try {
                    Field field = clazz.getDeclaredField("knownCommands");
                    field.setAccessible(true);
                    return (Map<String, Command>) field.get(commandMap);
                } catch (NoSuchFieldException ex) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        // Reached only when no class up to Object declares knownCommands.
        throw new Exception("Could not find knownCommands field");
    }

    public void registerAliasCommand(String alias, String warpName) {
        if (commandMap == null || alias == null || alias.trim().isEmpty()) return;

        // The label is lowercased. warpName is captured here and only looked up when the command
        // runs.
        Command warpCommand = new Command(alias.toLowerCase()) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("This command is for players only.");
                    return true;
                }
                // With warps disabled, the alias does nothing but still returns true, so Bukkit
                // shows no usage message.
                if (plugin.getWarpsFeature() != null) {
                    plugin.getWarpsFeature().getWarpManager().teleportToWarp((Player) sender, warpName, null);
                }
                return true;
            }
        };

        try {
            Map<String, Command> knownCommands = getKnownCommands();

            // Put the command manually into the map so the server recognizes it instantly
            knownCommands.put(alias.toLowerCase(), warpCommand);
            // The alias is also stored under the lowercased plugin-name prefix, so "/plugin:alias"
            // resolves to the same command.
            knownCommands.put(plugin.getName().toLowerCase() + ":" + alias.toLowerCase(), warpCommand);

            // Register natively with the map
            commandMap.register(plugin.getName(), warpCommand);
            plugin.getLogger().info("Dynamically registered warp alias command: /" + alias);

            // Resend the command tree so tab completion recognizes the new command
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.updateCommands();
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to forcibly register alias command: " + alias);
        }
    }

    public void unregisterAliasCommand(String alias) {
        if (commandMap == null || alias == null || alias.trim().isEmpty()) return;

        try {
            Map<String, Command> knownCommands = getKnownCommands();
            // Both the plain and the prefixed keys are removed, mirroring what registration put
            // in.
            knownCommands.remove(alias.toLowerCase());
            knownCommands.remove(plugin.getName().toLowerCase() + ":" + alias.toLowerCase());

            // Resend the command tree so the deleted command is removed from tab completion
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.updateCommands();
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to unregister alias command: " + alias);
        }
    }
}
