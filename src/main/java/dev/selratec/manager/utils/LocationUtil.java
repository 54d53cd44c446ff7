package dev.selratec.manager.utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Turns a location into one line of text for the data files, and back.
 */
public class LocationUtil {

    /**
     * Gives "world,x,y,z,yaw,pitch".
     */
    public static String serialize(Location loc) {
        return loc.getWorld().getName() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ() + ","
                + loc.getYaw() + "," + loc.getPitch();
    }

    /**
     * Gives null for null or malformed text, or for a world that is not loaded.
     */
    public static Location deserialize(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 6) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                    Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
