// Stand-in for EssentialsX (Essentials): only what the plug-in's importer calls; data is read at call time.
package com.earth2me.essentials;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
    /** The users with a file in plugins/Essentials/userdata. */
    public UserMap getUserMap() { return new UserMap(new File(getDataFolder(), "userdata")); }

    /** The user of plugins/Essentials/userdata/UUID.yml, or null if there is none. */
    public User getUser(UUID id) {
        File file = new File(getDataFolder(), "userdata" + File.separator + id + ".yml");
        return file.isFile() ? new User(file) : null;
    }

    /** The warps in plugins/Essentials/warps. */
    public Warps getWarps() { return new Warps(new File(getDataFolder(), "warps")); }

    /** A location from the keys world, x, y, z, yaw and pitch; throws if the section is missing or its world is not loaded. */
    static Location readLocation(ConfigurationSection section, String what) throws Exception {
        if (section == null) throw new Exception(what + " does not exist");
        World world = Bukkit.getWorld(section.getString("world", ""));
        if (world == null) throw new Exception("The world of " + what + " is not loaded: " + section.getString("world"));
        return new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }
}
