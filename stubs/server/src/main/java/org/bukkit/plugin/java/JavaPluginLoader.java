// Stand-in host helper (org.bukkit.plugin.java): creates a JavaPlugin and gives it what the host knows about it.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** Loads the main class through the plug-in's own loader, runs its no-arg constructor and injects the rest. */
    public static JavaPlugin create(PluginDescriptionFile description, Server server, File dataFolder, URLClassLoader loader, Logger logger)
            throws ReflectiveOperationException {
        Class<? extends JavaPlugin> type = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        JavaPlugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.init(description, server, dataFolder, loader, logger);
        return plugin;
    }
}
