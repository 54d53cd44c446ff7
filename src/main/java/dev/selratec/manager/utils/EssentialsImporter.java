package dev.selratec.manager.utils;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import dev.selratec.manager.features.Homes;
import dev.selratec.manager.features.Warps;
import dev.selratec.manager.main;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Utility class to import data from EssentialsX
 */
public class EssentialsImporter {

    /**
     * Imports homes of all users known to EssentialsX through its API.
     *
     * @param plugin The main plugin instance
     * @return The number of homes imported
     */
    public static int importHomes(main plugin) {
        Plugin essPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
        // A missing plugin is null and fails instanceof, so this one check covers both "not
        // installed" and "not the EssentialsX class".
        if (essPlugin instanceof Essentials ess) {
            Homes homesFeature = plugin.getHomesFeature();
            if (homesFeature == null) {
                ConsoleUtil.warn("Homes feature is disabled in DrTeleport. Cannot import.");
                return 0;
            }

            int count = 0;
            // Get all users known by Essentials
            for (UUID uuid : ess.getUserMap().getAllUniqueUsers()) {
                User user = ess.getUser(uuid);
                // Skips UUIDs for which Essentials cannot load a user.
                if (user == null) continue;

                for (String homeName : user.getHomes()) {
                    // A home that throws while loading is logged and skipped so one bad entry does
                    // not stop the rest of the import.
                    try {
                        Location loc = user.getHome(homeName);
                        if (loc != null) {
                            // Check if home already exists in DrTeleport to avoid overwriting
                            if (homesFeature.getHomeManager().getHome(uuid.toString(), homeName).isEmpty()) {
                                homesFeature.getHomeManager().addHomeExternal(uuid.toString(), homeName, loc);
                                count++;
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to import home " + homeName + " of " + uuid, e);
                    }
                }
            }
            // Saved once after the whole loop, even when nothing was imported.
            homesFeature.getHomeManager().saveHomes();
            return count;
        } else {
            ConsoleUtil.warn("EssentialsX is not loaded! Cannot import homes via API.");
            return 0;
        }
    }

    /**
     * Copies every EssentialsX warp that has no DrTeleport warp of the same name and returns how
     * many were added; existing warps are kept.
     */
    public static int importWarps(main plugin) {
        Plugin essPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
        if (!(essPlugin instanceof Essentials ess)) {
            ConsoleUtil.warn("EssentialsX is not loaded! Cannot import warps via API.");
            return 0;
        }

        Warps warpsFeature = plugin.getWarpsFeature();
        if (warpsFeature == null) {
            ConsoleUtil.warn("Warps feature is disabled in DrTeleport. Cannot import.");
            return 0;
        }

        int count = 0;
        for (String warpName : ess.getWarps().getList()) {
            try {
                Location loc = ess.getWarps().getWarp(warpName);
                if (loc != null) {
                    // Don't overwrite existing warps in DrTeleport
                    if (warpsFeature.getWarpManager().getWarp(warpName).isEmpty()) {
                        // The creator is unknown, so placeholder values are used.
                        String adminUuid = "00000000-0000-0000-0000-000000000000";
                        warpsFeature.getWarpManager().addWarpExternal(warpName, adminUuid, "Server", loc);
                        count++;
                    }
                }
            } catch (Exception e) {
                // Per-warp failures are logged with the stack trace and the loop moves on to the
                // next warp.
                plugin.getLogger().log(Level.WARNING, "Failed to import warp " + warpName, e);
            }
        }
        // Saved once after all warps, even when the count is zero.
        warpsFeature.getWarpManager().saveWarps();
        return count;
    }
}
