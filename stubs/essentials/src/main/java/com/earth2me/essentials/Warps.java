// Stand-in for EssentialsX (Warps): only what the plug-in's importer calls.
package com.earth2me.essentials;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

public class Warps {
    private final File folder;

    Warps(File folder) { this.folder = folder; }

    /** The names of the warp files (NAME.yml), sorted. */
    public Collection<String> getList() {
        List<String> names = new ArrayList<>();
        String[] files = folder.list((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (String file : files) names.add(file.substring(0, file.length() - 4));
        }
        names.sort(null);
        return names;
    }

    /** Throws if there is no such warp or its world is not loaded. */
    public Location getWarp(String name) throws Exception {
        File file = new File(folder, name + ".yml");
        if (!file.isFile()) throw new Exception("Warp " + name + " does not exist");
        return Essentials.readLocation(YamlConfiguration.loadConfiguration(file), "warp " + name);
    }
}
