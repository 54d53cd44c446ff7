// Stand-in for the Bukkit API (Plugin): only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    FileConfiguration getConfig();
    void onLoad();
    void onEnable();
    void onDisable();
}
