// Stand-in for the Bukkit API (WorldBorder): only what the plug-in calls.
package org.bukkit;

public class WorldBorder {
    private final World world;
    private final double size;

    public WorldBorder(World world, double size) {
        this.world = world;
        this.size = size;
    }

    public double getSize() { return size; }

    /**
     * Always the origin here; Bukkit returns the border's set centre.
     */
    public Location getCenter() { return new Location(world, 0, 0, 0); }

    public boolean isInside(Location location) {
        Location center = getCenter();
        return Math.abs(location.getX() - center.getX()) <= size / 2 && Math.abs(location.getZ() - center.getZ()) <= size / 2;
    }
}
