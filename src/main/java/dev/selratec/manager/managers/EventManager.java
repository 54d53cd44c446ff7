package dev.selratec.manager.managers;

import dev.selratec.manager.main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Handles registering all of the plugin's listeners.
 */
public class EventManager implements Listener {

    private final main plugin;

    /**
     * Constructor that immediately registers all events.
     * @param plugin The main plugin instance.
     */
    public EventManager(main plugin) {
        this.plugin = plugin;
        // Listeners are registered from the constructor, and onPlayerJoin reads the config
        // manager. That manager must exist before any join event fires.
        registerEvents();
    }

    /**
     * Registers all the listeners contained in the plugin.
     * This includes listeners from this class and all from GUIManager.
     */
    private void registerEvents() {
        // Register the listeners from THIS class (EventManager)
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Register the GUI listeners from GUIManager
        plugin.getServer().getPluginManager().registerEvents(new GUIManager(plugin), plugin);
    }

    /**
     * Handles the PlayerJoinEvent to record a player's name in signatures.yml.
     *
     * @param event The player join event.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String identifier = player.getUniqueId().toString();

        // Check if the stored name is different from their current name
        if (!player.getName().equals(plugin.getConfigManager().getSignaturesConfig().getString(identifier))) {
            plugin.getConfigManager().getSignaturesConfig().set(identifier, player.getName());
            plugin.getConfigManager().saveSignaturesConfig();
        }
    }
}
