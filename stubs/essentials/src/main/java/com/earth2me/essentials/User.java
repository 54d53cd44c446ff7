// Stand-in for EssentialsX (User): only what the plug-in's importer calls.
package com.earth2me.essentials;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class User {
    private final YamlConfiguration data;

    User(File file) { this.data = YamlConfiguration.loadConfiguration(file); }

    /** The names under "homes". */
    public List<String> getHomes() {
        ConfigurationSection homes = data.getConfigurationSection("homes");
        return homes == null ? new ArrayList<>() : new ArrayList<>(homes.getKeys(false));
    }

    /** Throws if there is no such home or its world is not loaded. */
    public Location getHome(String name) throws Exception {
        ConfigurationSection homes = data.getConfigurationSection("homes");
        return Essentials.readLocation(homes == null ? null : homes.getConfigurationSection(name), "home " + name);
    }
}
